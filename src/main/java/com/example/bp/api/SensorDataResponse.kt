/*
 * Holds a success flag and message, plus insertedCount and error, which default to null so Kotlin
 * constructor calls may omit them.
 */
package com.example.bp.api

import com.google.gson.annotations.SerializedName

data class SensorDataResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("inserted_count") val insertedCount: Int? = null,
    @SerializedName("error") val error: String? = null
)
