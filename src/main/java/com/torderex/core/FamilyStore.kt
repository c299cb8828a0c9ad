package com.torderex.core

import android.content.Context
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/** The single owner of [FamilyState], kept as one JSON document in the app's private preferences. */
class FamilyStore(context: Context) {
    private val prefs = context.getSharedPreferences("family", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(
        prefs.getString(KEY, null)?.let { runCatching { json.decodeFromString<FamilyState>(it) }.getOrNull() }
            ?: FamilyState(),
    )
    val state: StateFlow<FamilyState> = mutable.asStateFlow()

    suspend fun current(): FamilyState = mutex.withLock { mutable.value }

    /** Edits run one at a time, so two coroutines cannot lose each other's change. */
    private suspend fun edit(change: (FamilyState) -> FamilyState) = mutex.withLock {
        val next = change(mutable.value)
        prefs.edit().putString(KEY, json.encodeToString(FamilyState.serializer(), next)).apply()
        mutable.value = next
    }

    suspend fun setJoinStatus(text: String) = edit { it.copy(joinStatus = text) }

    suspend fun recordClaim(code: String, name: String) = edit { it.copy(pendingCode = code, deviceName = name) }

    suspend fun setDeviceId(id: String) = edit { it.copy(deviceId = id, pendingCode = null) }

    suspend fun dropCode(status: String) = edit { it.copy(pendingCode = null, joinStatus = status) }

    /** A newer revision means the parent answered the pending request, so it is cleared. */
    suspend fun updatePolicy(policy: FamilyPolicy) = edit {
        val request = it.extraTimeRequest?.takeIf { r -> policy.revision <= r.revision }
        it.copy(policy = policy, extraTimeRequest = request)
    }

    suspend fun updateRequest(message: String, revision: Long) =
        edit { it.copy(extraTimeRequest = ExtraTimeRequest(message, revision)) }

    suspend fun setEnforcementEnabled(on: Boolean) = edit { it.copy(enforcementEnabled = on) }

    suspend fun updateSuspended(packages: Set<String>) = edit { it.copy(suspendedPackages = packages) }

    suspend fun updateUsage(usage: UsageSnapshot) = edit { it.copy(usage = usage) }

    suspend fun updateFix(fix: GeoFix) = edit { it.copy(lastFix = fix) }

    /** The end of the PIN lock-out; in the past or 0 when PIN entry is open. */
    suspend fun pinLockedUntil(): Long = current().pinLockedUntil

    /** The fifth wrong PIN in a row locks PIN entry for five minutes; the count then starts again. */
    suspend fun recordPinFailure(now: Long) = edit {
        val failures = it.pinFailures + 1
        if (failures >= MAX_FAILURES) {
            it.copy(pinFailures = 0, pinLockedUntil = now + LOCK_MS)
        } else {
            it.copy(pinFailures = failures)
        }
    }

    suspend fun clearPinFailures() = edit { it.copy(pinFailures = 0, pinLockedUntil = 0) }

    private companion object {
        const val KEY = "state"
        const val MAX_FAILURES = 5
        const val LOCK_MS = 5 * 60_000L
    }
}
