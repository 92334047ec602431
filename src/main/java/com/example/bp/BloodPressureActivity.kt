/*
 * Drives a Compose screen showing heart-rate and SpO2 readings, sensor availability, permission,
 * device id and the measuring cycle's state, all held in Compose state fields so each write
 * recomposes BloodPressureScreen. onCreate runs one-time checks, may ask for the body-sensors
 * permission and battery exemption, then starts a loop that redraws the reading text every two
 * seconds. While the activity is resumed, cycleReceiver feeds the phase and countdown from
 * cycle-status broadcasts. refreshStatusFlags derives the battery and service flags only on
 * resume, from whatever cycle state was last received.
 */
package com.example.bp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.bp.sync.DataSyncWorker
import com.example.bp.ui.theme.BpTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── activity ────────────────────────────────────────────────────────────────
class BloodPressureActivity : ComponentActivity() {

    // ── state ────────────────────────────────────────────────────────────────
    private var sensorData        by mutableStateOf("Waiting for first reading…")
    private var availableSensors  by mutableStateOf("Checking sensors…")
    private var permissionStatus  by mutableStateOf("Checking permission…")
    private var deviceId          by mutableStateOf("")
    private var batteryOptimized  by mutableStateOf(true)   // true = optimized (bad)
    /**
     * Written only by refreshStatusFlags, so it changes on resume and not when a broadcast
     * arrives.
     */
    private var serviceAlive      by mutableStateOf(false)

    // Cycle status
    private var cyclePhase        by mutableStateOf("COUNTDOWN")
    /**
     * Starts at the cycle's full countdown, the value that refreshStatusFlags tests, so that
     * serviceAlive stays false until a broadcast arrives.
     */
    private var countdownSeconds  by mutableStateOf(CyclicMeasureService.COUNTDOWN_SECONDS)

    // ── permission launcher ──────────────────────────────────────────────────
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        permissionStatus = if (isGranted) "✓ Permission granted" else "✗ Permission denied"
    }

    // ── receivers ────────────────────────────────────────────────────────────
    private val cycleReceiver = object : BroadcastReceiver() {
        // A missing "phase" extra counts as COUNTDOWN; a missing "countdown" extra gives 0.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            cyclePhase = intent.getStringExtra("phase") ?: "COUNTDOWN"
            // The countdown is only taken in the COUNTDOWN phase, so during other phases it keeps
            // its last value.
            if (cyclePhase == "COUNTDOWN") {
                countdownSeconds = intent.getIntExtra("countdown", 0)
            }
            // Redraws at once rather than waiting up to two seconds for the polling loop, so the
            // fallback text follows the new phase.
            updateSensorData()
        }
    }

    // ── lifecycle ────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The permission text is set from the current state before the request; the launcher
        // callback overwrites it once the user answers.
        checkAvailableSensors()
        checkPermissionStatus()
        requestBodySensorsIfNeeded()

        // ANDROID_ID can come back null, which shows as "unavailable".
        deviceId = Settings.Secure.getString(
            contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unavailable"

        // Opens the exemption prompt on every create while the app is still battery-optimized.
        requestBatteryOptimizationExemption()

        setContent {
            BpTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color    = MaterialTheme.colorScheme.background
                ) {
                    BloodPressureScreen(
                        sensorData          = sensorData,
                        availableSensors    = availableSensors,
                        permissionStatus    = permissionStatus,
                        cyclePhase          = cyclePhase,
                        countdownSeconds    = countdownSeconds,
                        deviceId            = deviceId,
                        batteryOptimized    = batteryOptimized,
                        serviceAlive        = serviceAlive,
                        onSyncClick         = { syncNow() },
                        onTestServerClick   = { testServer() },
                        onOpenBatterySettings = { requestBatteryOptimizationExemption() }
                    )
                }
            }
        }

        // Runs in lifecycleScope, so it stops only when the activity is destroyed and keeps
        // polling while paused.
        lifecycleScope.launch {
            while (true) {
                updateSensorData()
                delay(2000)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only intents with this action reach cycleReceiver, and only between onResume and
        // onPause.
        val filter = IntentFilter("com.example.bp.CYCLE_STATUS")
        // From API 33 an export flag is required; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cycleReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(cycleReceiver, filter)
        }
        updateSensorData()
        // Uses the cycle state held so far, because no new broadcast has arrived yet on this
        // resume.
        refreshStatusFlags()
    }

    override fun onPause() {
        super.onPause()
        // An exception is swallowed, for example when the receiver is not currently registered.
        try { unregisterReceiver(cycleReceiver) } catch (_: Exception) {}
    }

    // ── sensor checks ────────────────────────────────────────────────────────
    private fun checkAvailableSensors() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val allSensors    = sensorManager.getSensorList(Sensor.TYPE_ALL)
        val hrSensor      = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE)

        // Fallback used only when there is no default heart-rate sensor: the first sensor whose
        // name or string type mentions heart rate.
        val custom = allSensors.firstOrNull {
            it.name.contains("HEART_RATE", ignoreCase = true) ||
            (it.stringType?.contains("heart_rate", ignoreCase = true) == true)
        }

        // With no match, up to five sensors are listed; with 8 sensors the text lists 5 and ends
        // "… and 3 more".
        availableSensors = when {
            hrSensor != null -> "✓ Heart Rate sensor found\n${hrSensor.name}\nType: ${hrSensor.type}"
            custom   != null -> "✓ Custom Heart Rate sensor found\n${custom.name}\nType: ${custom.type}"
            else -> "✗ No Heart Rate sensor\n\n" +
                    "Available (${allSensors.size}):\n" +
                    allSensors.take(5).joinToString("\n") { "• ${it.name} (Type: ${it.type})" } +
                    if (allSensors.size > 5) "\n… and ${allSensors.size - 5} more" else ""
        }
    }

    private fun checkPermissionStatus() {
        permissionStatus =
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS)
                == PackageManager.PERMISSION_GRANTED)
                "✓ BODY_SENSORS granted"
            else
                "✗ BODY_SENSORS not granted"
    }

    private fun requestBodySensorsIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS)
            != PackageManager.PERMISSION_GRANTED)
            // The answer arrives in requestPermissionLauncher's callback, not here.
            requestPermissionLauncher.launch(Manifest.permission.BODY_SENSORS)
    }

    /**
     * With the phase at COUNTDOWN and the countdown still at its full starting value, serviceAlive
     * stays false.
     */
    private fun refreshStatusFlags() {
        val pm = getSystemService(Context.POWER_SERVICE)
                as PowerManager
        // isIgnoringBatteryOptimizations returns true when exempt, so the flag is its inverse.
        batteryOptimized = !pm.isIgnoringBatteryOptimizations(packageName)
        // Treated as alive once the phase or countdown has moved away from its initial values
        serviceAlive = cyclePhase != "COUNTDOWN" || countdownSeconds < CyclicMeasureService.COUNTDOWN_SECONDS
    }

    // ── battery optimization ──────────────────────────────────────────────────
    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(Context.POWER_SERVICE)
                as PowerManager
        // Does nothing once the app is exempt, so the settings button has no effect then.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            // If no activity handles the direct request, it falls back to the general
            // battery-optimization settings list; that fallback call is not wrapped.
            try { startActivity(intent) } catch (_: Exception) {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
    }

    // ── sync / server ─────────────────────────────────────────────────────────
    private fun syncNow() {
        // Hands the work to DataSyncWorker; the toast shows at once, whatever the sync's outcome.
        DataSyncWorker.syncNow(this)
        Toast.makeText(this, "🔄 Syncing data to server…", Toast.LENGTH_SHORT).show()
    }

    private fun testServer() {
        TestSync.testServerConnection(this)
    }

    // ── data display ──────────────────────────────────────────────────────────
    private fun updateSensorData() {
        val latestReading = SensorDataManager.getLatestReading()
        val allReadings   = SensorDataManager.getAllReadings()

        // Needs both a latest reading and a non-empty list; otherwise the text is chosen from the
        // cycle phase.
        sensorData = if (latestReading != null && allReadings.isNotEmpty()) {
            val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(Date(latestReading.timestamp))

            buildString {
                // The heart-rate block appears only when the latest reading has a heart rate.
                latestReading.heartRate?.let { v ->
                    append("Heart Rate: ${v.toInt()} BPM\n")
                    // Takes the last 10 readings and skips those without heart rate; with 72, none
                    // and 81 the average is 76.5, truncated by toInt to 76, and the range reads 72
                    // – 81.
                    val recent = allReadings.takeLast(10).mapNotNull { it.heartRate }
                    if (recent.isNotEmpty()) {
                        append("Avg HR: ${recent.average().toInt()} BPM\n")
                        append("Range: ${recent.minOrNull()?.toInt()} – ${recent.maxOrNull()?.toInt()} BPM\n")
                    }
                }
                latestReading.value2?.let { v ->
                    append("\nSpO2: ${v.toInt()} %\n")
                    // Same window of 10 readings, skipping those without value2, even when the
                    // heart-rate block was left out.
                    val recent = allReadings.takeLast(10).mapNotNull { it.value2 }
                    if (recent.isNotEmpty())
                        append("Avg SpO2: ${recent.average().toInt()} %\n")
                }
                append("\nLast updated: $timeStr\n")
                append("Total readings: ${allReadings.size}")
            }
        } else when (cyclePhase) {
            "MEASURING" -> "📡 Measuring… place finger on sensor"
            "SYNCING"   -> "🔄 Syncing collected data…"
            else        -> "Waiting for first measurement cycle…"
        }
    }
}
