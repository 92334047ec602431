/*
 * Runs an endless measurement loop inside a foreground service. Each second of a 180-second
 * countdown is broadcast, then SensorService runs for 60 seconds, then a sync is queued, and the
 * loop begins again. The loop is a single coroutine on the main thread, launched once in onCreate.
 * onDestroy cancels it and stops SensorService, so no measuring outlives the service. Phase
 * broadcasts are restricted to this app's own package.
 */
package com.example.bp

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.bp.sync.DataSyncWorker
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that BootReceiver starts. It repeats a cycle: a countdown, a measuring period
 * with SensorService running, then a sync. Each phase is broadcast as com.example.bp.CYCLE_STATUS.
 */
class CyclicMeasureService : Service() {
    companion object {
        private const val CHANNEL_ID = "measure_cycle"
        private const val NOTIFICATION_ID = 1
        /**
         * One full cycle lasts about 180 + 60 + 1 = 241 seconds.
         */
        const val COUNTDOWN_SECONDS = 180
        private const val MEASURING_MS = 60_000L
    }

    // Dispatchers.Main: the cycle's timing runs on the main looper.
    private val scope = MainScope()

    override fun onCreate() {
        super.onCreate()
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Measurement cycle").build()
        )
        // The foreground notification is posted in onCreate, before the loop starts, so it is
        // already showing when the first countdown broadcast goes out.
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle("Measuring health sensors")
                .build()
        )
        scope.launch {
            val sensorService = Intent(this@CyclicMeasureService, SensorService::class.java)
            while (true) {
                // The countdown runs 180, 179 … 1, with one broadcast per second. A value of 0 is
                // never sent; the MEASURING broadcast follows the last second instead.
                for (secondsLeft in COUNTDOWN_SECONDS downTo 1) {
                    sendStatus("COUNTDOWN", secondsLeft)
                    delay(1000)
                }
                sendStatus("MEASURING")
                startService(sensorService)
                delay(MEASURING_MS)
                stopService(sensorService)
                sendStatus("SYNCING")
                // syncNow only enqueues the work and returns at once, so the loop never waits for
                // the upload to finish.
                DataSyncWorker.syncNow(this@CyclicMeasureService)
                // Keeps the syncing phase on screen for a second before the next countdown.
                delay(1000)
            }
        }
    }

    private fun sendStatus(phase: String, countdown: Int? = null) {
        val intent = Intent("com.example.bp.CYCLE_STATUS").setPackage(packageName).putExtra("phase", phase)
        // The countdown extra is added only when a value is given, so MEASURING and SYNCING
        // broadcasts carry no countdown.
        countdown?.let { intent.putExtra("countdown", it) }
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        stopService(Intent(this, SensorService::class.java))
        super.onDestroy()
    }
}
