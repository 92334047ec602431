/*
 * Renders one scrolling column of status texts followed by three buttons, built only from its
 * parameters and holding no state of its own. The caller recomposes it whenever a value changes,
 * and receives the button presses through the three callbacks.
 */
package com.example.bp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The monitor screen: shows every value BloodPressureActivity hands it, with its three actions.
 */
@Composable
fun BloodPressureScreen(
    sensorData: String,
    availableSensors: String,
    permissionStatus: String,
    cyclePhase: String,
    countdownSeconds: Int,
    deviceId: String,
    batteryOptimized: Boolean,
    serviceAlive: Boolean,
    onSyncClick: () -> Unit,
    onTestServerClick: () -> Unit,
    onOpenBatterySettings: () -> Unit
) {
    // verticalScroll is applied before padding, so the padding scrolls along with the content. The
    // buttons at the end can sit below the visible area, which is why the screen's tests scroll to
    // them before clicking.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // countdownSeconds is shown only in the COUNTDOWN phase. Any other phase string is printed
        // as it stands: phase MEASURING with a countdown of 42 gives "Cycle: MEASURING".
        Text(if (cyclePhase == "COUNTDOWN") "Cycle: COUNTDOWN, ${countdownSeconds}s left" else "Cycle: $cyclePhase")
        Text(if (serviceAlive) "Service: alive" else "Service: not started")
        Text(sensorData)
        Text(availableSensors)
        Text(permissionStatus)
        Text("Device ID: $deviceId")
        Text(if (batteryOptimized) "Battery optimization: on" else "Battery optimization: off")
        Button(onClick = onSyncClick) { Text("Sync now") }
        Button(onClick = onTestServerClick) { Text("Test server") }
        Button(onClick = onOpenBatterySettings) { Text("Battery settings") }
    }
}
