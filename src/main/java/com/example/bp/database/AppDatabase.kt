/*
 * Defines the Room database that holds the sensor_readings table and hands out a single shared
 * instance, built lazily on first use.
 */
package com.example.bp.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [SensorReadingEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sensorReadingDao(): SensorReadingDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database for the whole process. */
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // This is the second check, made inside the lock, so that two racing threads
                // cannot each build a database. The application context is used so that no
                // Activity is kept alive by the instance.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "bp_database"
                ).build().also { instance = it }
            }
    }
}
