/*
 * Room queries for the sync flow: store one reading, read the pending readings in id order, and
 * flag a given set of ids as sent.
 */
package com.example.bp.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SensorReadingDao {
    /** Returns the new row's id. */
    @Insert
    suspend fun insert(reading: SensorReadingEntity): Long

    @Query("SELECT * FROM sensor_readings WHERE isSynced = 0 ORDER BY id")
    suspend fun getUnsynced(): List<SensorReadingEntity>

    @Query("UPDATE sensor_readings SET isSynced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)
}
