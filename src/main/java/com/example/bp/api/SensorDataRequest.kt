/*
 * Wraps a batch of SensorDataItem readings under one JSON readings key.
 */
package com.example.bp.api

import com.google.gson.annotations.SerializedName

data class SensorDataRequest(
    @SerializedName("readings") val readings: List<SensorDataItem>
)
