/*
 * Checks the path from boot to the cycle. BootReceiver starts CyclicMeasureService only for the
 * boot actions. The running service then walks the monitor screen through countdown, measuring and
 * syncing, one simulated second at a time. The activity is launched first so that it is already
 * listening when the first countdown broadcast arrives.
 */
package com.example.bp

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.example.bp.sync.DataSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CycleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun bootStartsTheCycleService() {
        val phone = Phone()
        // A screen-on intent must start nothing, which shows that the receiver checks the action.
        BootReceiver().onReceive(phone.app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(phone.app).nextStartedService)
        // nextStartedService consumes one recorded start, so each boot action is checked on its
        // own.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            phone.app.sendBroadcast(Intent(action))
            phone.idle()
            assertEquals(CyclicMeasureService::class.java.name, shadowOf(phone.app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun cycleCountsDownMeasuresAndSyncs() {
        val phone = Phone()
        fun shows(text: String) = compose.onNodeWithText(text).assertExists()
        fun measuring() = SensorService::class.java in phone.services
        ActivityScenario.launch(BloodPressureActivity::class.java).use {
            // Creating the service already sends the 180-second broadcast, before any simulated
            // time passes.
            phone.app.startForegroundService(Intent(phone.app, CyclicMeasureService::class.java))
            phone.runServices()
            val service = phone.services.getValue(CyclicMeasureService::class.java).get()
            assertEquals("Measuring health sensors", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

            shows("Cycle: COUNTDOWN, 180s left")
            phone.advanceUntil(1)
            shows("Cycle: COUNTDOWN, 179s left")
            // 180 − 1 − 178 leaves 1 second on the counter.
            phone.advanceUntil(178)
            shows("Cycle: COUNTDOWN, 1s left")
            assertFalse(measuring())
            // The 180th second ends the countdown and starts SensorService.
            phone.advanceUntil(1)
            shows("📡 Measuring… place finger on sensor")
            assertTrue(measuring())
            // 59 + 1 seconds equals MEASURING_MS, so SensorService is stopped at exactly the 60th
            // second.
            phone.advanceUntil(59)
            assertTrue(measuring())
            phone.advanceUntil(1)
            assertFalse(measuring())
            shows("🔄 Syncing collected data…")
            // A single work entry under WORK_NAME shows that exactly one sync was queued.
            assertEquals(1, WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(DataSyncWorker.WORK_NAME).get().size)
            // The one-second syncing pause ends and a new countdown begins at 180.
            phone.advanceUntil(1)
            shows("Cycle: COUNTDOWN, 180s left")
        }
    }
}
