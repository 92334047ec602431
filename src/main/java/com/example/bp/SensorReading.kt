/*
 * One sensor sample with a required timestamp; every other field has a default, so callers set
 * only what their sensor provides.
 */
package com.example.bp

data class SensorReading(
    val timestamp: Long,
    val heartRate: Float? = null,
    val systolic: Int? = null,
    val diastolic: Int? = null,
    val sensorName: String = "Unknown",
    val dataType: String = "UNKNOWN",
    val unit: String = "",
    val value1: Float? = null,
    val value2: Float? = null,
    val value3: Float? = null,
    val rawValue: Float? = null,
    val processedValue: Float? = null
)
