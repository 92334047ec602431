/*
 * Describes one sensor reading as a Gson-mapped record. Each property is bound by SerializedName
 * to a snake_case JSON key, so a Kotlin property can be renamed without changing the JSON it reads
 * or writes.
 */
package com.example.bp.api

import com.google.gson.annotations.SerializedName

/**
 * Only processedValue and value1 to value3 are nullable; every other property is non-null. The
 * timestamp is held as a Long, with a separate dateTime string beside it.
 */
data class SensorDataItem(
    @SerializedName("raw_value") val rawValue: Float,
    @SerializedName("processed_value") val processedValue: Float?,
    @SerializedName("confidence") val confidence: Float,
    @SerializedName("status") val status: String,
    @SerializedName("sensor_name") val sensorName: String,
    @SerializedName("sensor_type") val sensorType: Int,
    @SerializedName("sensor_vendor") val sensorVendor: String,
    @SerializedName("sensor_max_range") val sensorMaxRange: Float,
    @SerializedName("sensor_resolution") val sensorResolution: Float,
    @SerializedName("sensor_power") val sensorPower: Float,
    @SerializedName("data_type") val dataType: String,
    @SerializedName("unit") val unit: String,
    @SerializedName("value1") val value1: Float?,
    @SerializedName("value2") val value2: Float?,
    @SerializedName("value3") val value3: Float?,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("date_time") val dateTime: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_model") val deviceModel: String,
    @SerializedName("android_version") val androidVersion: String
)
