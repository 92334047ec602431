/*
 * Exercises the monitor screen on a Phone whose sensors, permission and power state are set by the
 * test. Cycle broadcasts are sent by hand, readings are pushed into SensorDataManager, and all
 * three buttons are clicked. A second test traces which readings feed the heart-rate and SpO2
 * summary.
 */
package com.example.bp

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.bp.api.SensorApi
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MonitorScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Substring matching lets one check hit part of a longer text node.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    /**
     * Mirrors the cycle service's broadcast, except that it always includes a countdown extra.
     * idle delivers it to the activity's receiver.
     */
    private fun sendCycle(phone: Phone, phase: String, countdown: Int = 0) {
        phone.app.sendBroadcast(
            Intent("com.example.bp.CYCLE_STATUS").setPackage(phone.app.packageName)
                .putExtra("phase", phase).putExtra("countdown", countdown)
        )
        phone.idle()
    }

    @Test
    fun monitorScreenShowsCycleReadingsSensorsAndActions() {
        val phone = Phone()
        phone.addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer")
        ActivityScenario.launch(BloodPressureActivity::class.java).use {
            shows("Waiting for first measurement cycle…")
            // Only an accelerometer is registered, so it is listed as the single available sensor,
            // along with its type number.
            shows("✗ No Heart Rate sensor\n\nAvailable (1):\n• Accelerometer (Type: 1)")
            shows("✗ BODY_SENSORS not granted")
            shows("Battery optimization: on")
            sendCycle(phone, "MEASURING")
            shows("📡 Measuring… place finger on sensor")
            sendCycle(phone, "SYNCING")
            shows("🔄 Syncing collected data…")
            sendCycle(phone, "COUNTDOWN", 42)
            shows("Cycle: COUNTDOWN, 42s left")
            // The reading text keeps its waiting message through every phase change, because no
            // readings have been added yet.
            shows("Waiting for first measurement cycle…")

            SensorDataManager.addReading(SensorReading(timestamp = 1, heartRate = 70f))
            SensorDataManager.addReading(SensorReading(timestamp = 2, heartRate = 80f))
            SensorDataManager.addReading(SensorReading(timestamp = 3, heartRate = 90f, value2 = 97f))
            // Two simulated seconds give the screen time to show the readings added above.
            phone.advanceUntil(2)
            // The latest reading is 90, the average is (70 + 80 + 90) / 3 = 80, and the range is
            // 70 to 90. SpO2 shows 97, the value2 of the last reading.
            shows("Heart Rate: 90 BPM\nAvg HR: 80 BPM\nRange: 70 – 90 BPM\n\nSpO2: 97 %")
            shows("Total readings: 3")

            shadowOf(phone.app).clearNextStartedActivities()
            compose.onNodeWithText("Battery settings").performScrollTo().performClick()
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(phone.app).nextStartedActivity.action)
            compose.onNodeWithText("Sync now").performScrollTo().performClick()
            assertEquals("🔄 Syncing data to server…", ShadowToast.getTextOfLatestToast())
            // This is the port of a socket that was opened and closed again, so nothing listens
            // there and the server check fails.
            SensorApi.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { s -> s.localPort }}/"
            compose.onNodeWithText("Test server").performScrollTo().performClick()
            // The failing request runs off the main looper, so the test polls in real time for the
            // toast.
            phone.waitFor { ShadowToast.getTextOfLatestToast().startsWith("Server unreachable") }
        }

        // These changes are made after the first launch has closed, so the second launch has to
        // read the permission and battery state afresh.
        shadowOf(phone.app).grantPermissions(Manifest.permission.BODY_SENSORS)
        shadowOf(phone.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(phone.app.packageName, true)
        ActivityScenario.launch(BloodPressureActivity::class.java).use {
            shows("✓ BODY_SENSORS granted")
            shows("Battery optimization: off")
        }
    }

    @Test
    fun summaryUsesTheLastTenHeartRates() {
        Phone()
        // Only the last ten readings count, so 200 and 10 drop out. Their eight heart rates sum to
        // 536.9, giving an average of 67.1, shown as 67. The latest heart rate, 74.9, is shown as
        // 74. For SpO2, null heart rates become 95, so the ten values sum to 726.9, giving 72.69,
        // shown as 72.
        listOf(200f, 10f, 60f, 62f, null, 64f, 66f, null, 68f, 70f, 72f, 74.9f).forEachIndexed { i, hr ->
            SensorDataManager.addReading(SensorReading(timestamp = i.toLong(), heartRate = hr, value2 = hr ?: 95f))
        }
        ActivityScenario.launch(BloodPressureActivity::class.java).use {
            shows("Heart Rate: 74 BPM\nAvg HR: 67 BPM\nRange: 60 – 74 BPM\n\nSpO2: 74 %\nAvg SpO2: 72 %")
            shows("Total readings: 12")
        }
    }
}
