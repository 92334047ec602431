/*
 * Starts CyclicMeasureService after the device boots, and ignores any broadcast whose action is
 * not one of the two boot actions it checks.
 */
package com.example.bp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Starts [CyclicMeasureService] after the device boots.
 */
class BootReceiver : BroadcastReceiver() {
    companion object { private const val TAG = "BootReceiver" }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != "android.intent.action.QUICKBOOT_POWERON") return

        Log.d(TAG, "Boot completed – starting CyclicMeasureService")
        val svcIntent = Intent(context, CyclicMeasureService::class.java)
        // From API 26 a service started from the background must use startForegroundService, and
        // it must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(svcIntent)
        } else {
            context.startService(svcIntent)
        }
    }
}
