/*
 * A WorkManager coroutine worker. syncNow enqueues it under a single unique name. doWork reads the
 * pending rows from Room, maps each one to the API's item shape, and posts them all in one call.
 * The database changes only after a reply that reports success.
 */
package com.example.bp.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.bp.api.SensorApi
import com.example.bp.api.SensorDataItem
import com.example.bp.api.SensorDataRequest
import com.example.bp.database.AppDatabase

/**
 * Sends every unsynced reading to the server in one request, and marks them synced once the
 * server reports success. Otherwise they stay unsynced and the work is retried.
 */
class DataSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "DataSyncWorker"
        const val WORK_NAME = "sync_now"

        fun syncNow(context: Context) {
            // REPLACE cancels any unfinished sync queued under WORK_NAME and queues a fresh one,
            // so only one sync is pending at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<DataSyncWorker>().build()
            )
        }
    }

    override suspend fun doWork(): Result {
        val dao = AppDatabase.getDatabase(applicationContext).sensorReadingDao()
        val unsynced = dao.getUnsynced()
        // When there is nothing to send, the worker succeeds without making any network call.
        if (unsynced.isEmpty()) return Result.success()

        val items = unsynced.map {
            // value1 repeats rawValue, value4 is not sent, and a null device id is sent as
            // "unknown".
            SensorDataItem(
                rawValue = it.rawValue,
                processedValue = it.processedValue,
                confidence = it.confidence,
                status = it.status,
                sensorName = it.sensorName,
                sensorType = it.sensorType,
                sensorVendor = it.sensorVendor,
                sensorMaxRange = it.sensorMaxRange,
                sensorResolution = it.sensorResolution,
                sensorPower = it.sensorPower,
                dataType = it.dataType,
                unit = it.unit,
                value1 = it.rawValue,
                value2 = it.value2,
                value3 = it.value3,
                timestamp = it.timestamp,
                dateTime = it.timestampFormatted,
                deviceId = it.uniqueDeviceId ?: "unknown",
                deviceModel = it.deviceModel,
                androidVersion = it.androidVersion
            )
        }
        return try {
            val response = SensorApi.create().sendSensorData(SensorDataRequest(items))
            Log.d(TAG, "Server: ${response.message}")
            // A reply with success false returns retry before markSynced runs, so every row stays
            // unsynced.
            if (!response.success) return Result.retry()
            // Only the ids read at the start are marked. Any reading inserted during the upload
            // stays unsynced for the next run.
            dao.markSynced(unsynced.map { it.id })
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed: ${e.message}", e)
            Result.retry()
        }
    }
}
