/*
 * Filters a stream of raw heart-rate values into smoothed readings, each with a status text and a
 * confidence score. Each processReading call first waits out a stabilization period counted from
 * its first call. It then rejects values outside the valid range or too far from the last accepted
 * average, and otherwise pushes the value into a sliding window whose mean becomes the result. The
 * window and the last average are shared by processReading and getStats, and reset clears both so
 * the next call starts a new stabilization period.
 */
package com.example.bp

import android.util.Log

class HeartRateProcessor {
    companion object {
        private const val TAG = "HeartRateProcessor"
        private const val MEASUREMENT_WINDOW = 10 // Number of readings to analyze
        private const val MIN_VALID_HR = 1 // Minimum valid heart rate
        private const val MAX_VALID_HR = 255 // Maximum valid heart rate
        private const val STABILIZATION_TIME_MS = 5000L // 5 seconds để sensor ổn định
        private const val MAX_CHANGE_RATE = 20 // Maximum allowed jump from the last valid reading
    }

    /**
     * Accepted raw values, oldest first, never more than MEASUREMENT_WINDOW entries.
     */
    private val readings = mutableListOf<Float>()
    /**
     * Holds the last moving average, not a raw value; it stays null until the first accepted
     * reading and serves as both the jump reference and the fallback value on rejection.
     */
    private var lastValidReading: Float? = null
    private var measurementStartTime: Long = 0L
    private var isStabilized: Boolean = false

    fun processReading(rawValue: Float): ProcessedReading {
        val currentTime = System.currentTimeMillis()
        
        // Bắt đầu đo lường
        if (measurementStartTime == 0L) {
            measurementStartTime = currentTime
            Log.d(TAG, "Starting measurement, waiting for stabilization...")
        }
        
        // Kiểm tra thời gian ổn định
        val timeSinceStart = currentTime - measurementStartTime
        // Timing uses the wall clock: calls within the first 5000 ms return no value and show
        // elapsed whole seconds, so 3200 ms shows 3s.
        if (timeSinceStart < STABILIZATION_TIME_MS) {
            isStabilized = false
            return ProcessedReading(
                value = null,
                status = "Stabilizing... ${(timeSinceStart / 1000)}s",
                isValid = false,
                confidence = 0.0f
            )
        }
        
        isStabilized = true

        // Check if reading is within valid range
        if (!isValidReading(rawValue)) {
            Log.w(TAG, "Invalid reading: $rawValue (out of range)")
            return ProcessedReading(
                value = lastValidReading,
                status = "Invalid signal",
                isValid = false,
                confidence = 0.3f
            )
        }

        // Kiểm tra thay đổi đột ngột (có thể là nhiễu)
        if (lastValidReading != null) {
            // The raw value is compared with the previous average: an average of 70 and a raw
            // value of 95 differ by 25, which is over 20, so 95 is rejected, kept out of the
            // window, and 70 is returned.
            val change = kotlin.math.abs(rawValue - lastValidReading!!)
            if (change > MAX_CHANGE_RATE) {
                Log.w(TAG, "Sudden change detected: $lastValidReading -> $rawValue")
                return ProcessedReading(
                    value = lastValidReading,
                    status = "Signal unstable",
                    isValid = false,
                    confidence = 0.5f
                )
            }
        }

        // Add to readings window
        readings.add(rawValue)
        // Drops the oldest value once an eleventh is added.
        if (readings.size > MEASUREMENT_WINDOW) {
            readings.removeAt(0)
        }

        // Calculate filtered value (moving average)
        val filteredValue = readings.average().toFloat()
        lastValidReading = filteredValue

        // Calculate confidence based on variance (lower variance = higher confidence)
        val variance = calculateVariance(readings)
        // With a variance of 10 and 10 samples, this gives 0.5*0.7 + 1.0*0.3 = 0.65, which is Fair
        // signal.
        val confidence = calculateConfidence(variance, readings.size)

        val status = when {
            // Fewer than three samples always report Measuring..., whatever the confidence.
            readings.size < 3 -> "Measuring..."
            confidence > 0.8f -> "Good signal"
            confidence > 0.6f -> "Fair signal"
            else -> "Weak signal"
        }

        Log.d(TAG, "Processed: raw=$rawValue, avg=$filteredValue, confidence=$confidence")

        return ProcessedReading(
            value = filteredValue,
            status = status,
            isValid = true,
            confidence = confidence
        )
    }

    private fun isValidReading(value: Float): Boolean {
        return value >= MIN_VALID_HR && value <= MAX_VALID_HR
    }

    private fun calculateVariance(values: List<Float>): Float {
        if (values.size < 2) return 0f
        val mean = values.average().toFloat()
        return values.map { (it - mean) * (it - mean) }.average().toFloat()
    }

    private fun calculateConfidence(variance: Float, sampleSize: Int): Float {
        // Lower variance = higher confidence
        // More samples = higher confidence
        val varianceScore = 1f / (1f + variance / 10f)
        // The sample score grows linearly to 1 at a full window.
        val sampleScore = (sampleSize.toFloat() / MEASUREMENT_WINDOW).coerceIn(0f, 1f)

        return (varianceScore * 0.7f + sampleScore * 0.3f).coerceIn(0f, 1f)
    }

    fun reset() {
        readings.clear()
        lastValidReading = null
        measurementStartTime = 0L
        isStabilized = false
        Log.d(TAG, "Processor reset")
    }

    fun getStats(): MeasurementStats {
        // Stats cover only the current window, and an empty window yields all zeros.
        if (readings.isEmpty()) {
            return MeasurementStats(0f, 0f, 0f, 0)
        }

        return MeasurementStats(
            average = readings.average().toFloat(),
            min = readings.minOrNull() ?: 0f,
            max = readings.maxOrNull() ?: 0f,
            sampleCount = readings.size
        )
    }
}
