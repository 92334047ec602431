/*
 * Plays the platform's part under Robolectric. It registers sensors, turns the shadow's record of
 * started and stopped services into live ServiceControllers, and moves the main looper's clock.
 * Callers step simulated time with advanceUntil, call runServices after anything that may start or
 * stop a service, and use waitFor or awaitSync where work runs on real background threads.
 */
package com.example.bp

import android.app.Application
import android.app.Service
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.bp.sync.DataSyncWorker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The phone's part under Robolectric, for the tests and the start: what Android does for the app
 * (its WorkManager provider, its sensors, running the services it starts and stops, the clock).
 */
class Phone {
    val app: Application = ApplicationProvider.getApplicationContext()
    val sensorManager = app.getSystemService(SensorManager::class.java)!!
    /**
     * The map is keyed by service class, so starting a running service again reuses its controller
     * and only delivers another start command.
     */
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    init {
        // A new process: the app's in-memory readings start empty.
        ReflectionHelpers.getField<MutableList<*>>(SensorDataManager, "readings").clear()
        // WorkManager is set up through the startup provider only once. Later Phones in the same
        // run find it already initialised.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.bp.androidx-startup")
        }
    }

    fun addSensor(type: Int, name: String): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        // The vendor is set by reflection so that stored rows carry Robolectric as the sensor
        // vendor.
        ReflectionHelpers.setField(it, "mVendor", "Robolectric")
        shadowOf(sensorManager).addSensor(it)
    }

    /**
     * Delivers one event directly to every listener registered for this sensor, stamped with the
     * current nanoTime.
     */
    fun send(sensor: Sensor, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build()
    )

    /** Creates and starts each service the app started, and destroys each one it stopped. */
    fun runServices() {
        // Idles first so that starts posted to the main looper are recorded before the queue is
        // read.
        idle()
        while (true) {
            // Each recorded start is consumed once. A service is created only on its first start,
            // and every start calls startCommand.
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.startCommand(0, 1)
        }
        // Stops are handled after starts, so a service started and stopped in the same step is
        // created and then destroyed.
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        // A final idle runs whatever the new services posted from onCreate or onStartCommand.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done], in real time, for background work such as database saves. */
    fun waitFor(done: () -> Boolean) {
        // 400 tries of 25 ms give roughly ten seconds before the call fails with "timed out".
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        error("timed out")
    }

    /** Moves the clock on second by second, for at most [maxSeconds], until [done]. */
    fun advanceUntil(maxSeconds: Int = 1, done: () -> Boolean = { false }) {
        repeat(maxSeconds) {
            // done is checked before each second, so a condition that is already true moves no
            // time. advanceUntil(300) { … } stops at the first second where its condition holds.
            if (done()) return
            // idleFor runs every task due within that second, and runServices then applies the
            // service starts and stops those tasks made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            runServices()
        }
    }

    /** Waits, in real time, until the last sync work has finished or waits for a retry. */
    fun awaitSync(): WorkInfo {
        lateinit var info: WorkInfo
        waitFor {
            info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DataSyncWorker.WORK_NAME).get().last()
            // A retry leaves the work ENQUEUED with runAttemptCount above 0. Counting that as done
            // stops a failed sync from blocking through its backoff. && binds tighter than ||.
            info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED
        }
        return info
    }
}
