package com.torderex.child

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torderex.child.guard.GuardService
import com.torderex.child.guard.PackageController
import com.torderex.core.FamilyState
import com.torderex.core.FamilyStore
import com.torderex.policy.CodeGenerator
import com.torderex.policy.PinHash
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChildViewModel(app: Application) : AndroidViewModel(app) {
    private val childApp = app as ChildApp
    private val store = childApp.store

    val state = store.state.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FamilyState())
    val remoteStatus = childApp.remote.status

    fun join(rawCode: String, rawName: String) {
        val code = rawCode.uppercase()
            .filter { it in CodeGenerator.ALPHABET }
            .let { if (CodeGenerator.PATTERN.matches(it)) it else return }
        // The name is capped at 40 characters, and a blank name gets the default label.
        val name = rawName.trim().take(40).ifBlank { "Çocuk cihazı" }
        viewModelScope.launch {
            store.setJoinStatus("Kod gönderiliyor")
            val approved = childApp.remote.claimPairing(code, name)
            store.setJoinStatus(
                if (approved) "Ebeveyn onayı bekleniyor" else "Kod geçersiz veya süresi doldu"
            )
        }
    }

    fun requestExtraTime() = sendRequest("Ek süre istiyor")
    fun requestHelp() = sendRequest("Yardım istiyor")

    private fun sendRequest(message: String) {
        viewModelScope.launch {
            val current = store.current()
            // Only one request can be pending; taps made while one exists are dropped.
            if (current.extraTimeRequest != null) return@launch
            store.updateRequest(message, current.policy.revision)
        }
    }

    fun setEnforcement(enabled: Boolean) {
        viewModelScope.launch {
            store.setEnforcementEnabled(enabled)
            GuardService.poke(getApplication())
        }
    }

    fun checkPin(pin: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val ok = pinMatches(pin)
            onDone(ok, if (ok) "" else pinStatus())
        }
    }

    fun release(pin: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The suspended set is read before any change, because it is cleared further down.
            val current = store.current()
            if (!pinMatches(pin)) {
                onDone(false, pinStatus())
                return@launch
            }
            GuardService.halt(getApplication())
            store.setEnforcementEnabled(false)
            PackageController(getApplication()).release(current.suspendedPackages)
            store.updateSuspended(emptySet())
            GuardService.stopTunnel(getApplication())
            GuardService.poke(getApplication())
            onDone(true, "")
        }
    }

    /** PIN doğrula, kilideyse doğrulamayı bile denetleme (süre dolmadan). */
    private suspend fun pinMatches(pin: String): Boolean {
        val now = System.currentTimeMillis()
        // While locked, this returns false without recording another failure, so repeated tries do
        // not extend the lock.
        if (now < store.pinLockedUntil()) return false
        val current = store.current()
        val hash = current.policy.releasePinHash
        // An empty stored hash never matches, so release is impossible until a PIN hash exists.
        val ok = hash.isNotEmpty() && PinHash.of(pin) == hash
        if (ok) store.clearPinFailures() else store.recordPinFailure(now)
        return ok
    }

    private suspend fun pinStatus(): String {
        val left = store.pinLockedUntil() - System.currentTimeMillis()
        if (left <= 0) return "PIN eşleşmedi"
        // Rounds the remaining lock time up to whole minutes, so 61,000 ms left shows as 2
        // minutes. The minimum is 1.
        val mins = ((left + 59_999) / 60_000).toInt().coerceAtLeast(1)
        return "Çok denendi. $mins dk sonra tekrar deneyin."
    }
}
