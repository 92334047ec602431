/*
 * Summary of the current reading window, as returned by HeartRateProcessor.getStats.
 */
package com.example.bp

data class MeasurementStats(
    val average: Float,
    val min: Float,
    val max: Float,
    val sampleCount: Int
)
