/*
 * Launches a coroutine on the main scope and awaits the POST there. The toast text comes from
 * either the reply's message or the exception's message, so every outcome ends in exactly one
 * toast.
 */
package com.example.bp

import android.content.Context
import android.widget.Toast
import com.example.bp.api.SensorApi
import com.example.bp.api.SensorDataRequest
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Checks that the sync server answers, with an empty request, and shows its answer in a toast.
 */
object TestSync {
    fun testServerConnection(context: Context) {
        // Any exception, including a refused connection, becomes the toast text instead of
        // propagating.
        MainScope().launch {
            val text = try {
                "Server: " + SensorApi.create().sendSensorData(SensorDataRequest(emptyList())).message
            } catch (e: Exception) {
                "Server unreachable: ${e.message}"
            }
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }
}
