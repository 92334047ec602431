/*
 * Drives a whole run through Phone, in the order the app expects: the boot broadcast, service
 * start-ups, sensor events, and clock steps. Each activity is then launched, and its Compose texts
 * and its drawn window are dumped. Real sleeps are used only where the app reads the wall clock;
 * everything else moves Robolectric's main looper.
 */
package com.example.bp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start, outside the default test run: Robolectric plays the phone. It boots the app,
 * runs one measurement cycle while the heart-rate sensor gives the values of -Dhr, then opens both
 * screens, printing their texts and writing target/<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // -Dhr takes comma-separated floats, with spaces allowed: "-Dhr=60, 65" gives 60f and 65f.
        // When it is unset, the six default values are used.
        val heartRates = System.getProperty("hr", "72,75,74,78,76,73").split(",").map { it.trim().toFloat() }
        val phone = Phone()
        val sensor = phone.addSensor(Sensor.TYPE_HEART_RATE, "Heart Rate Sensor")

        // The boot broadcast makes BootReceiver start CyclicMeasureService, and runServices
        // creates that service so its countdown begins.
        phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        phone.runServices()
        println("Started: ${phone.services.keys.map { it.simpleName }}")
        // Steps up to 300 simulated seconds, stopping once the countdown has ended and
        // SensorService exists.
        phone.advanceUntil(300) { SensorService::class.java in phone.services }
        // The first value starts HeartRateProcessor's 5-second stabilisation, in real time.
        phone.send(sensor, heartRates[0])
        // Sleeps a little over 5 real seconds so that the values sent next arrive after
        // stabilisation.
        Thread.sleep(5100)
        // Each value is followed by one simulated second, so the six default values fit well
        // inside the 60-second measuring window.
        heartRates.forEach { phone.send(sensor, it); phone.advanceUntil() }
        // Waits until the cycle stops SensorService, which is the point where it queues the sync.
        phone.advanceUntil(300) { SensorService::class.java !in phone.services }
        phone.advanceUntil()
        // awaitSync also returns when the upload failed and is waiting for a retry, so a missing
        // server does not hang the run.
        println("Sync: ${phone.awaitSync().state}")

        show(phone, MainActivity::class.java)
        show(phone, BloodPressureActivity::class.java)
    }

    private fun show(phone: Phone, activity: Class<out Activity>) {
        // Two simulated seconds after launch let any timed screen updates run before the texts are
        // read.
        ActivityScenario.launch(activity).use { scenario ->
            phone.advanceUntil(2)
            compose.waitForIdle()
            println("== ${activity.simpleName}")
            // An empty substring matches every node that carries text.
            compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
            scenario.onActivity {
                val view = it.window.decorView
                // The bitmap matches the window's size. Because of the NATIVE graphics mode,
                // drawing into it produces real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The target directory must already exist, since outputStream does not create it.
                File("target/${activity.simpleName}.png").outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }
        }
    }
}
