package com.torderex.child

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torderex.policy.PinHash
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pairing, policy and reports against the server stand-in, started as the README starts it. */
@RunWith(RobolectricTestRunner::class)
class RemoteLinkTest {
    private val app = ApplicationProvider.getApplicationContext<ChildApp>()
    private val viewModel = ChildViewModel(app)

    /** The parent's side: one request to the server. */
    private fun parent(method: String, path: String, body: String? = null): String {
        val connection = URL("http://localhost:8787$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        assertEquals(200, connection.responseCode)
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Joins with a code the parent made, approves it and syncs once; returns the device id. */
    private fun pair(): String {
        val code = parent("POST", "/codes")
        viewModel.join(code.lowercase(), "  Ayşe'nin telefonu ")
        waitFor { app.store.state.value.joinStatus == "Ebeveyn onayı bekleniyor" }
        val id = parent("POST", "/codes/$code/approve")
        parent("PUT", "/devices/$id/policy", """{"revision":1,"dailyLimitMinutes":90,"releasePinHash":"${PinHash.of("123456")}"}""")
        runBlocking { app.remote.sync() }
        return id
    }

    @Test
    fun pairsByCodeAndTakesTheParentsPolicy() {
        val id = pair()
        val state = app.store.state.value
        assertEquals(id, state.deviceId)
        assertEquals(90, state.policy.dailyLimitMinutes)
        assertEquals(PinHash.of("123456"), state.policy.releasePinHash)
        assertEquals("Ebeveyne bağlı", app.remote.status.value)
        assertTrue(parent("GET", "/devices/$id").startsWith("""{"name":"Ayşe'nin telefonu","report":{"""))
    }

    @Test
    fun aCodeTheServerDoesNotKnowIsRefused() {
        viewModel.join("ABCD2345", "Ayşe")
        waitFor { app.store.state.value.joinStatus == "Kod geçersiz veya süresi doldu" }
        assertNull(app.store.state.value.pendingCode)
    }

    @Test
    fun aRequestReachesTheParentAndANewerPolicyClearsIt() {
        val id = pair()
        viewModel.requestExtraTime()
        waitFor { app.store.state.value.extraTimeRequest != null }
        runBlocking { app.remote.sync() }
        assertTrue(parent("GET", "/devices/$id").contains(""""request":"Ek süre istiyor""""))
        parent("PUT", "/devices/$id/policy", """{"revision":2,"dailyLimitMinutes":120}""")
        runBlocking { app.remote.sync() }
        assertNull(app.store.state.value.extraTimeRequest)
        assertEquals(120, app.store.state.value.policy.dailyLimitMinutes)
    }

    companion object {
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            val java = System.getProperty("java.home") + "/bin/java"
            server = ProcessBuilder(java, "stubs/FamilyServer.java", "8787").inheritIO().start()
            val end = System.nanoTime() + 60_000_000_000L
            while (runCatching { Socket("localhost", 8787).close() }.isFailure) {
                check(server.isAlive && System.nanoTime() < end) { "server did not start" }
                Thread.sleep(100)
            }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.destroy()
            server.waitFor()
        }
    }
}
