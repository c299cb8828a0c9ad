package com.torderex.policy

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/** Pairing codes: 8 characters of an alphabet without look-alikes (no I, O, 0, 1). */
object CodeGenerator {
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val PATTERN = Regex("[$ALPHABET]{8}")
}

object PinHash {
    /** SHA-256 of the PIN's UTF-8 bytes in lower-case hex, the form the parent stores. */
    fun of(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The rules the parent sets; the field names are the JSON keys on the wire. */
@Serializable
data class FamilyPolicy(
    val revision: Long = 0,
    /** 0 means no daily limit. */
    val dailyLimitMinutes: Int = 0,
    val paused: Boolean = false,
    val releasePinHash: String = "",
    val lockSettingsWhileBlocked: Boolean = false,
    val lockAllowedPackages: Set<String> = emptySet(),
    val webFilterEnabled: Boolean = false,
    val blockedDomains: Set<String> = emptySet(),
    val safeSearch: Boolean = false,
    val wordFilterEnabled: Boolean = false,
    val blockedWords: Set<String> = emptySet(),
)

enum class BlockReason { PAUSED, LIMIT_REACHED }

object EnforcementDecider {
    /** A parent's pause wins over a reached limit. */
    fun reason(policy: FamilyPolicy, usedTodayMs: Long): BlockReason? = when {
        policy.paused -> BlockReason.PAUSED
        policy.dailyLimitMinutes > 0 && usedTodayMs >= policy.dailyLimitMinutes * 60_000L -> BlockReason.LIMIT_REACHED
        else -> null
    }

    fun headline(policy: FamilyPolicy, now: Long, zone: ZoneId, usedTodayMs: Long): String =
        when (reason(policy, usedTodayMs)) {
            BlockReason.PAUSED -> "Ebeveyn telefonu kilitledi"
            BlockReason.LIMIT_REACHED -> {
                // The allowance renews at the next local midnight.
                val midnight = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone)
                val left = Duration.between(Instant.ofEpochMilli(now), midnight.toInstant())
                "Bugünkü süre doldu. Yeni süre ${left.toHours()} sa ${left.toMinutesPart()} dk sonra"
            }
            null -> if (policy.dailyLimitMinutes <= 0) {
                "Bugün süre sınırı yok"
            } else {
                "Bugün ${policy.dailyLimitMinutes - usedTodayMs / 60_000} dk kaldı"
            }
        }
}

data class SuspensionPlan(val suspend: Set<String>, val unsuspend: Set<String>) {
    companion object {
        /** Suspends what is new in [target] and unsuspends what it no longer holds. */
        fun between(current: Set<String>, target: Set<String>) = SuspensionPlan(target - current, current - target)
    }
}

@Serializable
data class AppInfo(val packageName: String, val label: String)

@Serializable
data class GeoFix(val latitude: Double, val longitude: Double, val timestampMs: Long)
