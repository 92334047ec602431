package com.example.bp.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored sensor event, as SensorService saves it. isSynced turns true once the server took it.
 */
@Entity(tableName = "sensor_readings")
data class SensorReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rawValue: Float,
    val processedValue: Float?,
    val confidence: Float,
    val status: String,
    val sensorName: String,
    val sensorType: Int,
    val sensorVendor: String,
    val sensorMaxRange: Float,
    val sensorResolution: Float,
    val sensorPower: Float,
    val dataType: String,
    val unit: String,
    val value2: Float?,
    val value3: Float?,
    val value4: Float?,
    val timestamp: Long,
    val timestampFormatted: String,
    val uniqueDeviceId: String?,
    val deviceModel: String,
    val androidVersion: String,
    val isSynced: Boolean
)
