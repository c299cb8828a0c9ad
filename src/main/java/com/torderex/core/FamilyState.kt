package com.torderex.core

import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import com.torderex.policy.UsageSnapshot
import kotlinx.serialization.Serializable

/** Everything the child app keeps; each field has a default, so FamilyState() is a fresh install. */
@Serializable
data class FamilyState(
    /** Null until the parent approves the pairing. */
    val deviceId: String? = null,
    val deviceName: String = "",
    val joinStatus: String = "",
    /** The claimed pairing code waiting for the parent's approval. */
    val pendingCode: String? = null,
    val policy: FamilyPolicy = FamilyPolicy(),
    val enforcementEnabled: Boolean = true,
    val usage: UsageSnapshot? = null,
    val extraTimeRequest: ExtraTimeRequest? = null,
    val suspendedPackages: Set<String> = emptySet(),
    val pinFailures: Int = 0,
    val pinLockedUntil: Long = 0,
    val lastFix: GeoFix? = null,
)

/** A pending request and the policy revision it was made under. */
@Serializable
data class ExtraTimeRequest(val message: String, val revision: Long)
