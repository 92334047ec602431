/*
 * Result of one processReading call; value is null while stabilizing.
 */
package com.example.bp

data class ProcessedReading(
    val value: Float?,
    val status: String,
    val isValid: Boolean,
    val confidence: Float
)
