/*
 * Process-wide store of recent SensorReading objects, capped at 100 with the oldest dropped first;
 * getAllReadings returns a new list snapshot.
 */
package com.example.bp

object SensorDataManager {
    private val readings = mutableListOf<SensorReading>()
    
    fun addReading(reading: SensorReading) {
        readings.add(reading)
        // Giữ tối đa 100 readings gần nhất
        if (readings.size > 100) {
            readings.removeAt(0)
        }
    }
    
    fun getLatestReading(): SensorReading? = readings.lastOrNull()
    
    fun getAllReadings(): List<SensorReading> = readings.toList()
}
