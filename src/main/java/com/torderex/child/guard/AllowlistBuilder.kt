package com.torderex.child.guard

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.torderex.policy.BlockReason
import com.torderex.policy.FamilyPolicy

/**
 * Engel sırasında açık kalabilecek paketlerin kümesini derler.
 */
class AllowlistBuilder(private val context: Context) {

    fun build(policy: FamilyPolicy, reason: BlockReason?): Set<String> {
        val set = mutableSetOf<String>()
        set += context.packageName
        set += "com.torderex.parent"
        set += packagesFor(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        )
        set += packagesFor(Intent(Intent.ACTION_DIAL))
        set += setOf(
            "com.android.phone",
            "com.android.emergency",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.bluetooth",
        )
        // Only the package part before "/" is kept; a null setting adds nothing.
        Settings.Secure.getString(
            context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
        )?.substringBefore("/")?.let { set += it }

        // Ayarlar yalnızca kilit açık ve bir bırakma PIN'i tanımlıysa kapalı kalır
        val parentLocksSettings = policy.lockSettingsWhileBlocked && policy.releasePinHash.isNotEmpty()
        if (!parentLocksSettings) set += "com.android.settings"

        // Parent-chosen packages are added only for a PAUSED block; any other reason, including
        // null, leaves them out.
        if (reason == BlockReason.PAUSED) {
            set += policy.lockAllowedPackages
        }
        return set
    }

    /**
     * Only activities matching with MATCH_DEFAULT_ONLY count; duplicate packages collapse in the
     * set.
     */
    private fun packagesFor(intent: Intent): Set<String> =
        context.packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
            .toSet()
}
