/*
 * Runs as an unbound Android service. It registers itself as a listener for every sensor whose
 * name or type looks health-related, then turns each sensor event into a typed reading. Each event
 * is classified by the sensor's name into a data type and unit. Heart-rate values go through
 * HeartRateProcessor, and other types are wrapped unchanged as raw readings. Every event is
 * written to the app database on a background coroutine, while only valid readings reach
 * SensorDataManager. onDestroy unregisters the listener and resets the processor.
 */
package com.example.bp

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.example.bp.database.AppDatabase
import com.example.bp.database.SensorReadingEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sensor callbacks arrive on the main looper because no Handler is passed at registration, while
 * inserts and toast bookkeeping run on serviceScope's IO threads.
 */
class SensorService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var heartRateSensor: Sensor? = null
    private val heartRateProcessor = HeartRateProcessor()
    private lateinit var database: AppDatabase
    /**
     * SupervisorJob keeps one failed save from cancelling later launches, and Dispatchers.IO keeps
     * database inserts off the callback thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * SimpleDateFormat keeps internal state, so each use is wrapped in synchronized because
     * several IO coroutines may format at once.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())


    // Store all registered health sensors
    private val registeredSensors = mutableListOf<Sensor>()

    /**
     * These two fields are written only inside saveToDatabase coroutines and count successful
     * inserts between toasts.
     */
    private var lastToastTime = 0L
    private var readingsSinceLastToast = 0

    companion object {
        private const val TAG = "SensorService"
    }

    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        database = AppDatabase.getDatabase(applicationContext)

        // Get ALL available sensors
        val allSensors = sensorManager.getSensorList(Sensor.TYPE_ALL)

        Log.d(TAG, "=== Scanning for health sensors ===")
        Log.d(TAG, "Total sensors found: ${allSensors.size}")

        // Register ALL health-related sensors
        for (sensor in allSensors) {
            val name = sensor.name.uppercase()
            // Matching is by substring on the uppercased name, so any name containing "BP" or
            // "BLOOD" qualifies. PRESSURE counts only when the type is not TYPE_PRESSURE, which
            // keeps the barometer out. TYPE_HEART_RATE catches heart-rate sensors whose names
            // match none of the words.
            val isHealthSensor = name.contains("HEART") ||
                    name.contains("SPO2") ||
                    name.contains("BP") ||
                    name.contains("BLOOD") ||
                    name.contains("ECG") ||
                    name.contains("OXYGEN") ||
                    (name.contains("PRESSURE") && sensor.type != Sensor.TYPE_PRESSURE) ||
                    sensor.type == Sensor.TYPE_HEART_RATE

            if (isHealthSensor) {
                // A sensor is added to registeredSensors only if registerListener returns true.
                val registered = sensorManager.registerListener(
                    this,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )

                if (registered) {
                    registeredSensors.add(sensor)
                    Log.d(TAG, "✓ Registered: ${sensor.name}")
                    Log.d(TAG, "  Type: ${sensor.type}")
                    Log.d(TAG, "  Vendor: ${sensor.vendor}")
                    Log.d(TAG, "  Max Range: ${sensor.maximumRange}")
                    Log.d(TAG, "  Resolution: ${sensor.resolution}")
                } else {
                    Log.w(TAG, "✗ Failed to register: ${sensor.name}")
                }
            }
        }

        Log.d(TAG, "=== Registered ${registeredSensors.size} health sensors ===")

        // When nothing matched, every sensor's name and type is logged so the filter above can be
        // checked against the device.
        if (registeredSensors.isEmpty()) {
            Log.w(TAG, "⚠ No health sensors registered!")
            Log.d(TAG, "All available sensors:")
            allSensors.forEach { sensor ->
                Log.d(TAG, "  • ${sensor.name} (Type: ${sensor.type})")
            }
        }
    }

    /**
     * Returning null means clients cannot bind, so the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each start clears the processor's history. START_STICKY asks the system to recreate the
     * service after it is killed, and onCreate then registers the sensors again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service started")
        heartRateProcessor.reset()
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            val timestamp = System.currentTimeMillis()
            val sensorName = it.sensor.name.uppercase()

            // Detect sensor type
            val (dataType, unit) = when {
                // The first matching branch wins. A name containing both "HEART" and "SPO2"
                // becomes HEART_RATE. "HR" is accepted here but is not part of the registration
                // filter, and a sensor registered only through "BLOOD" or "PRESSURE" falls to
                // UNKNOWN.
                sensorName.contains("HEART") || sensorName.contains("HR") || it.sensor.type == Sensor.TYPE_HEART_RATE -> "HEART_RATE" to "BPM"
                sensorName.contains("SPO2") || sensorName.contains("OXYGEN") -> "SPO2" to "%"
                sensorName.contains("BP") || sensorName.contains("BLOOD_PRESSURE") -> "BLOOD_PRESSURE" to "mmHg"
                sensorName.contains("ECG") -> "ECG" to "mV"
                else -> "UNKNOWN" to "raw"
            }

            Log.d(TAG, "[$dataType] ${it.sensor.name}: ${it.values.size} values")
            it.values.forEachIndexed { index, value ->
                Log.d(TAG, "  values[$index] = $value")
            }

            // values[0] is treated as the primary reading, and indices 1 to 3 are stored as extra
            // values where present.
            val rawValue = it.values[0]

            // Process with HeartRateProcessor for HEART_RATE, simple pass-through for others
            val processed = when (dataType) {
                "HEART_RATE" -> heartRateProcessor.processReading(rawValue)
                else -> ProcessedReading(
                    value = rawValue,
                    status = "Raw data",
                    isValid = true,
                    confidence = 1.0f
                )
            }

            // Only HEART_RATE readings can be marked invalid by HeartRateProcessor; every other
            // type is always valid with confidence 1.0.
            Log.d(TAG, "[$dataType] Processed: value=${processed.value}, status=${processed.status}")

            // Save to database with unique identifier
            saveToDatabase(
                rawValue = rawValue,
                processed = processed,
                sensor = it.sensor,
                timestamp = timestamp,
                dataType = dataType,
                unit = unit,
                additionalValues = it.values
            )

            // Update in-memory data
            if (processed.isValid && processed.value != null) {
                // saveToDatabase above stores every event, including rejected ones, but only valid
                // readings with a value get here. heartRate is set only for HEART_RATE. A
                // one-value event leaves both value2 and value3 null.
                val reading = SensorReading(
                    timestamp = timestamp,
                    heartRate = if (dataType == "HEART_RATE") processed.value else null,
                    sensorName = it.sensor.name,
                    dataType = dataType,
                    unit = unit,
                    value2 = if (it.values.size > 1) it.values[1] else null,
                    value3 = if (it.values.size > 2) it.values[2] else null,
                    rawValue = rawValue,
                    processedValue = processed.value
                )
                SensorDataManager.addReading(reading)

                // Update widget for heart rate only
                if (dataType == "HEART_RATE") {
                    // Sent for each valid heart-rate reading, so the widget update rate follows
                    // the sensor's reporting rate.
                    sendBroadcast(Intent("android.appwidget.action.UPDATE_WIDGET_VALUE"))
                }
            }
        }
    }

    /**
     * Returns at once: building the entity, the insert and the toast all run in a coroutine, so
     * the sensor callback never waits on disk.
     */
    private fun saveToDatabase(
        rawValue: Float,
        processed: ProcessedReading,
        sensor: Sensor,
        timestamp: Long,
        dataType: String,
        unit: String,
        additionalValues: FloatArray
    ) {
        serviceScope.launch {
            // Any exception from building or inserting is only logged, and the counter is not
            // incremented for a failed insert.
            try {
                // Create reading with unique identifier
                val reading = SensorReadingEntity(
                    rawValue = rawValue,
                    processedValue = processed.value,
                    confidence = processed.confidence,
                    status = processed.status,
                    sensorName = sensor.name,
                    sensorType = sensor.type,
                    sensorVendor = sensor.vendor,
                    sensorMaxRange = sensor.maximumRange,
                    sensorResolution = sensor.resolution,
                    sensorPower = sensor.power,
                    dataType = dataType,
                    unit = unit,
                    value2 = if (additionalValues.size > 1) additionalValues[1] else null,
                    value3 = if (additionalValues.size > 2) additionalValues[2] else null,
                    value4 = if (additionalValues.size > 3) additionalValues[3] else null,
                    timestamp = timestamp,
                    timestampFormatted = synchronized(dateFormat) { dateFormat.format(Date(timestamp)) },
                    uniqueDeviceId = getUniqueDeviceId(),
                    deviceModel = Build.MANUFACTURER + " " + Build.MODEL,
                    androidVersion = Build.VERSION.RELEASE,
                    isSynced = false
                )

                // The returned id is used only in the log line below.
                val id = database.sensorReadingDao().insert(reading)
                readingsSinceLastToast++

                Log.d(TAG, "✓ Saved [$dataType] [ID:$id]: $rawValue $unit")

                // Log additional values if present
                if (additionalValues.size > 1) {
                    // drop(1) skips values[0], which is already stored as rawValue.
                    Log.d(TAG, "  Additional values: ${additionalValues.drop(1).joinToString()}")
                }

                // Show toast every 10 seconds with batch count
                val currentTime = System.currentTimeMillis()
                // lastToastTime starts at 0, so the first successful save toasts immediately.
                // After that, a toast at t=0 is followed by the next toast on the first save
                // finishing after t=10,000 ms, and that toast reports every save counted since.
                if (currentTime - lastToastTime > 10000) {
                    // Toast must be shown from the main thread. withContext suspends this
                    // coroutine until the show call returns.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            applicationContext,
                            "💾 Saved $readingsSinceLastToast health readings",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Both fields reset only after a toast, so the next message counts from zero.
                    lastToastTime = currentTime
                    readingsSinceLastToast = 0
                }

            } catch (e: Exception) {
                Log.e(TAG, "✗ Error saving to database: ${e.message}", e)
            }
        }
    }

    @SuppressLint("HardwareIds")
    private fun getUniqueDeviceId(): String? {
        return try {
            // A thrown exception yields "unknown", but a null result from getString is returned as
            // null.
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Accuracy changes are logged only and do not affect processing or stored confidence.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG, "Sensor accuracy changed: $accuracy")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing only the listener removes it from every sensor registered in onCreate in one
        // call.
        sensorManager.unregisterListener(this)
        heartRateProcessor.reset()
        Log.d(TAG, "Service stopped, sensor unregistered")
    }
}
