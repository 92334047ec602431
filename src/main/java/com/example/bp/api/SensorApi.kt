/*
 * Declares the upload endpoint as a Retrofit interface and builds a client on demand, with Gson
 * converting request and response bodies.
 */
package com.example.bp.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The sync server's API: one POST of the readings.
 */
interface SensorApi {
    @POST("api/sensor-data")
    suspend fun sendSensorData(@Body request: SensorDataRequest): SensorDataResponse

    companion object {
        /** The server's base URL: by default this machine, where the server of stubs/ listens. */
        @Volatile
        var baseUrl = "http://127.0.0.1:8000/"

        /**
         * A new Retrofit instance is built on every call, so a changed baseUrl takes effect on the
         * next request. The URL must end with a slash.
         */
        fun create(): SensorApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SensorApi::class.java)
    }
}
