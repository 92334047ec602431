/*
 * Runs DataSyncWorker and TestSync against a real HTTP server on a free local port, so every
 * request goes through Retrofit and Gson over a socket. The readings come from SensorService
 * handling SpO2 events. Phone.awaitSync waits for each sync to finish or to fall back to a retry.
 */
package com.example.bp

import android.content.Intent
import android.hardware.Sensor
import androidx.work.WorkInfo
import com.example.bp.api.SensorApi
import com.example.bp.database.AppDatabase
import com.example.bp.sync.DataSyncWorker
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /** The sync server's part, in process: keeps each request body and answers [success]. */
    private class Server(val success: Boolean = true) : AutoCloseable {
        /**
         * Raw JSON bodies in arrival order; counting them shows how many uploads reached the
         * server.
         */
        val bodies = mutableListOf<String>()
        /**
         * Port 0 lets the system choose a free port, which init reads back to set baseUrl.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/sensor-data") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                bodies += body
                // The reply's count is taken from the request, so three readings give "Stored 3
                // readings".
                val count = JsonParser.parseString(body).asJsonObject["readings"].asJsonArray.size()
                val reply = """{"success": $success, "message": "Stored $count readings", "inserted_count": $count}"""
                // The length is given in characters, which equals the byte count because the reply
                // is ASCII.
                exchange.sendResponseHeaders(200, reply.length.toLong())
                exchange.responseBody.use { it.write(reply.toByteArray()) }
            }
            start()
        }

        init {
            // Each Server points SensorApi at itself. Since create reads baseUrl on every call,
            // the next sync goes to this server.
            SensorApi.baseUrl = "http://127.0.0.1:${http.address.port}/"
        }

        override fun close() = http.stop(0)
    }

    @Test
    fun syncNowSendsTheUnsyncedReadingsOnce() {
        val phone = Phone()
        val spo2 = phone.addSensor(Sensor.TYPE_DEVICE_PRIVATE_BASE, "SpO2 Sensor")
        phone.app.startService(Intent(phone.app, SensorService::class.java))
        phone.runServices()
        val dao = AppDatabase.getDatabase(phone.app).sensorReadingDao()
        fun unsynced() = runBlocking { dao.getUnsynced() }
        // Each SpO2 event stores one row, with value2 set to 1 and value3 set to 2.
        listOf(96f, 97f, 98f).forEach { phone.send(spo2, it, 1f, 2f) }
        phone.waitFor { unsynced().size == 3 }

        // The server stopped, then one that answers failure: the rows stay unsynced.
        Server().close()
        DataSyncWorker.syncNow(phone.app)
        assertEquals(WorkInfo.State.ENQUEUED, phone.awaitSync().state)
        Server(success = false).use {
            DataSyncWorker.syncNow(phone.app)
            assertEquals(WorkInfo.State.ENQUEUED, phone.awaitSync().state)
            // Exactly one body arrives: the worker is answered with failure and then waits for a
            // retry.
            assertEquals(1, it.bodies.size)
        }
        // Neither failure marked any row as synced.
        assertEquals(3, unsynced().size)

        Server().use { server ->
            DataSyncWorker.syncNow(phone.app)
            assertEquals(WorkInfo.State.SUCCEEDED, phone.awaitSync().state)
            val readings = JsonParser.parseString(server.bodies.single()).asJsonObject["readings"].asJsonArray.map { it.asJsonObject }
            // The values are sorted because the order inside the body is not what is being
            // checked. value1 carries each raw value.
            assertEquals(listOf(96f, 97f, 98f), readings.map { it["value1"].asFloat }.sorted())
            val first = readings[0]
            // For these rows raw_value equals value1, and value2 and value3 carry the event's
            // second and third values.
            assertEquals(listOf(first["value1"].asFloat, 1f, 2f), listOf("raw_value", "value2", "value3").map { first[it].asFloat })
            // device_id is "unknown" because the rows have no device id.
            assertEquals(listOf("SpO2 Sensor", "SPO2", "%", "unknown"), listOf("sensor_name", "data_type", "unit", "device_id").map { first[it].asString })
            // date_time is the stored formatted timestamp, in the form year-month-day
            // hour:minute:second.
            assertTrue(first["date_time"].asString.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
            assertEquals(0, unsynced().size)

            // With no rows left unsynced, the worker succeeds without sending anything, so the
            // body count stays at 1.
            DataSyncWorker.syncNow(phone.app)
            assertEquals(WorkInfo.State.SUCCEEDED, phone.awaitSync().state)
            assertEquals(1, server.bodies.size)
        }
    }

    @Test
    fun testServerShowsTheAnswerOrTheError() {
        val phone = Phone()
        Server().use {
            TestSync.testServerConnection(phone.app)
            phone.waitFor { ShadowToast.getTextOfLatestToast() == "Server: Stored 0 readings" }
            // An empty readings list is serialised as an empty JSON array.
            assertEquals("""{"readings":[]}""", it.bodies.single())
        }
        // The server is now closed, so the connection failure's message goes into the toast.
        TestSync.testServerConnection(phone.app)
        phone.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Server unreachable: Failed to connect") == true }
    }
}
