package com.torderex.child

import android.content.Context
import com.torderex.child.guard.PackageController
import com.torderex.core.FamilyStore
import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** HTTP client of the pairing server whose address is the `server_url` setting. */
class RemoteLink(private val context: Context, private val store: FamilyStore) {
    private val base = context.getString(R.string.server_url).trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }
    private val mutableStatus = MutableStateFlow(if (store.state.value.deviceId == null) NOT_PAIRED else CONNECTED)
    val status: StateFlow<String> = mutableStatus.asStateFlow()

    /** Claims a pairing code for this device; true when the server took it. */
    suspend fun claimPairing(code: String, name: String): Boolean {
        if (call("POST", "/pair/$code", name)?.first != 200) return false
        store.recordClaim(code, name)
        mutableStatus.value = WAITING
        return true
    }

    /** Asks whether a claimed code was approved; once paired, reports and takes the parent's policy. */
    suspend fun sync() {
        val state = store.current()
        val id = state.deviceId ?: run {
            val code = state.pendingCode ?: return
            val (answer, body) = call("GET", "/pair/$code", null) ?: return
            when (answer) {
                200 -> body.trim().also { store.setDeviceId(it) }
                404 -> {
                    store.dropCode("Kod geçersiz veya süresi doldu")
                    mutableStatus.value = NOT_PAIRED
                    return
                }
                else -> {
                    mutableStatus.value = WAITING
                    return
                }
            }
        }
        val report = Report(
            usedMinutes = (state.usage?.totalForegroundMs ?: 0) / 60_000,
            request = state.extraTimeRequest?.message,
            location = state.lastFix,
            apps = PackageController(context).launchableApps(),
        )
        val (answer, body) = call("POST", "/devices/$id/report", json.encodeToString(Report.serializer(), report)) ?: return
        if (answer == 200) {
            store.updatePolicy(json.decodeFromString(FamilyPolicy.serializer(), body))
            mutableStatus.value = CONNECTED
        }
    }

    /** One request off the main thread: the answer's code and body, or null when the server cannot be reached. */
    private suspend fun call(method: String, path: String, body: String?): Pair<Int, String>? =
        withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL(base + path).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    if (body != null) {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    val answer = connection.responseCode
                    val stream = if (answer < 400) connection.inputStream else connection.errorStream
                    answer to (stream?.use { it.readBytes().decodeToString() } ?: "")
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        }.also { if (it == null) mutableStatus.value = UNREACHABLE }

    @Serializable
    private data class Report(val usedMinutes: Long, val request: String?, val location: GeoFix?, val apps: List<AppInfo>)

    private companion object {
        const val NOT_PAIRED = "Ebeveyne bağlı değil"
        const val WAITING = "Ebeveyn onayı bekleniyor"
        const val CONNECTED = "Ebeveyne bağlı"
        const val UNREACHABLE = "Sunucuya ulaşılamıyor"
    }
}
