/*
 * Checks sensor capture end to end. SensorService subscribes only to the heart-rate and SpO2
 * sensors, saves every event as a Room row, and passes on only some readings to SensorDataManager.
 * HeartRateProcessor's rules are checked directly, with real sleeps past its 5-second
 * stabilisation. The 100-reading cap of SensorDataManager is checked on its own.
 */
package com.example.bp

import android.content.Intent
import android.hardware.Sensor
import com.example.bp.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SensorCaptureTest {

    @Test
    fun sensorServiceStoresEveryEventAndPassesValidHeartRates() {
        val phone = Phone()
        val heart = phone.addSensor(Sensor.TYPE_HEART_RATE, "Heart Rate Sensor")
        val pulse = phone.addSensor(Sensor.TYPE_HEART_RATE, "Pulse Sensor")
        val spo2 = phone.addSensor(Sensor.TYPE_DEVICE_PRIVATE_BASE, "SpO2 Sensor")
        val other = phone.addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer")
        phone.app.startService(Intent(phone.app, SensorService::class.java))
        phone.runServices()
        val service = phone.services.getValue(SensorService::class.java).get()
        // hasListener needs the SensorService instance itself, so the controller's service is
        // cast.
        val listens = { sensor: Sensor -> shadowOf(phone.sensorManager).hasListener(service as SensorService, sensor) }
        // Both heart-rate sensors and the SpO2 sensor get a listener; the accelerometer does not.
        assertTrue(listens(heart) && listens(pulse) && listens(spo2))
        assertFalse(listens(other))

        val dao = AppDatabase.getDatabase(phone.app).sensorReadingDao()
        fun rows() = runBlocking { dao.getUnsynced() }
        // Waiting for the row count to grow by one keeps the events in order, because each save
        // finishes in the background.
        fun send(sensor: Sensor, vararg values: Float) {
            val count = rows().size
            phone.send(sensor, *values)
            phone.waitFor { rows().size == count + 1 }
        }
        // Tracks when the last accepted toast was shown.
        var toastTime = 0L
        // A toast counts only if its time is newer than the last one accepted, so a text shown
        // earlier cannot satisfy a later wait.
        fun awaitToast(text: String) = phone.waitFor {
            val time = ReflectionHelpers.getField<Long>(service, "lastToastTime")
            (ShadowToast.getTextOfLatestToast() == text && time > toastTime).also { if (it) toastTime = time }
        }
        send(heart, 75f)
        awaitToast("💾 Saved 1 health readings")
        // The SpO2 event carries four values: the first becomes the raw and processed value, and
        // the other three become value2 to value4.
        send(spo2, 97f, 1f, 2f, 3f)
        Thread.sleep(10_100) // past the 5-second stabilisation and the 10-second toast interval
        send(heart, 70f)
        // At this point three rows exist, but the toast reports 2, the two saves made after the
        // first toast.
        awaitToast("💾 Saved 2 health readings")
        send(heart, 74f)
        // 300 is out of range. It is stored as Invalid signal and keeps the last accepted value,
        // 72.
        send(heart, 300f)
        send(pulse, 72f)

        // The rows are in insert order. The first 75 arrives during stabilisation and has no
        // processed value. 74 gives 72, the average of 70 and 74. The pulse sensor feeds the same
        // processor: 70, 74 and 72 average to 72, with Fair signal.
        val stored = rows().map { listOf(it.dataType, it.unit, it.rawValue, it.processedValue, it.status, it.value2, it.value3, it.value4) }
        assertEquals(listOf(
            listOf("HEART_RATE", "BPM", 75f, null, "Stabilizing... 0s", null, null, null),
            listOf("SPO2", "%", 97f, 97f, "Raw data", 1f, 2f, 3f),
            listOf("HEART_RATE", "BPM", 70f, 70f, "Measuring...", null, null, null),
            listOf("HEART_RATE", "BPM", 74f, 72f, "Measuring...", null, null, null),
            listOf("HEART_RATE", "BPM", 300f, 72f, "Invalid signal", null, null, null),
            listOf("HEART_RATE", "BPM", 72f, 72f, "Fair signal", null, null, null)
        ), stored)
        assertTrue(rows().all { it.sensorVendor == "Robolectric" && !it.isSynced })

        // Memory keeps the SpO2 entry and the accepted heart rates, but not the stabilising 75 or
        // the invalid 300. Its SpO2 entry holds the event's second and third values.
        val memory = SensorDataManager.getAllReadings().map { listOf(it.dataType, it.heartRate, it.value2, it.value3) }
        assertEquals(listOf(listOf("SPO2", null, 1f, 2f), listOf("HEART_RATE", 70f, null, null), listOf("HEART_RATE", 72f, null, null), listOf("HEART_RATE", 72f, null, null)), memory)
        // There are three widget-update broadcasts, the same number as the heart rates that
        // reached memory.
        assertEquals(3, shadowOf(phone.app).broadcastIntents.count { it.action == "android.appwidget.action.UPDATE_WIDGET_VALUE" })
    }

    @Test
    fun heartRateProcessorRules() {
        val range = HeartRateProcessor()
        val jump = HeartRateProcessor()
        val window = HeartRateProcessor()
        val weak = HeartRateProcessor()
        listOf(range, jump, window, weak).forEach {
            // A new processor starts out stabilising: its first value returns no value, confidence
            // 0 and a 0s counter.
            assertEquals(ProcessedReading(null, "Stabilizing... 0s", false, 0f), it.processReading(70f))
        }
        // This is a real sleep, because stabilisation is timed on the wall clock.
        Thread.sleep(5100)

        // Out of range: 1 and 255 are the bounds; 0 (no finger yet) is rejected.
        assertEquals(ProcessedReading(null, "Invalid signal", false, 0.3f), range.processReading(0f))
        assertEquals(ProcessedReading(null, "Invalid signal", false, 0.3f), range.processReading(256f))
        assertTrue(range.processReading(255f).isValid)
        // Once 255 has been accepted, a rejected reading reports that last accepted value.
        assertEquals(ProcessedReading(255f, "Invalid signal", false, 0.3f), range.processReading(256f))

        // A jump of more than 20 against the moving average is rejected; 20 itself passes.
        assertEquals(80f, jump.processReading(80f).value)
        // 101 is 21 above the average of 80, so it is rejected with confidence 0.5 and the value
        // stays 80.
        assertEquals(ProcessedReading(80f, "Signal unstable", false, 0.5f), jump.processReading(101f))
        // 100 is exactly 20 above 80, so it passes, and the average becomes (80 + 100) / 2 = 90.
        assertEquals(90f, jump.processReading(100f).value)

        // The window keeps the last ten accepted readings; statuses follow the confidence.
        assertEquals("Measuring...", window.processReading(70f).status)
        assertEquals("Measuring...", window.processReading(70f).status)
        assertEquals("Fair signal", window.processReading(70f).status) // three alike: 0.79
        repeat(7) { window.processReading(70f) }
        // This is the eleventh reading: 3 + 7 fill the window, and this one keeps it full,
        // reaching confidence 1.
        assertEquals(ProcessedReading(70f, "Good signal", true, 1f), window.processReading(70f))
        window.processReading(80f)
        // The window now holds nine 70s and one 80: the average is 710 / 10 = 71, the minimum 70,
        // the maximum 80, and the count 10.
        assertEquals(MeasurementStats(71f, 70f, 80f, 10), window.getStats())
        assertEquals("Measuring...", weak.processReading(70f).status)
        weak.processReading(88f)
        // 61 is 18 below the average of 79 (from 70 and 88), so it passes the jump rule, yet these
        // three spread-out values give Weak signal.
        assertEquals("Weak signal", weak.processReading(61f).status)

        // reset clears the window and restarts the stabilisation.
        window.reset()
        assertEquals(MeasurementStats(0f, 0f, 0f, 0), window.getStats())
        // The first reading after reset falls inside the new stabilisation, so it is not valid.
        assertFalse(window.processReading(70f).isValid)
    }

    @Test
    fun sensorDataManagerKeepsTheLatest100() {
        Phone()
        // Timestamps run from 0 to 100. The oldest, 0, is dropped, leaving 1 to 100.
        repeat(101) { SensorDataManager.addReading(SensorReading(timestamp = it.toLong())) }
        val readings = SensorDataManager.getAllReadings()
        assertEquals(100, readings.size)
        assertEquals(1L, readings.first().timestamp)
        assertEquals(100L, SensorDataManager.getLatestReading()!!.timestamp)
    }
}
