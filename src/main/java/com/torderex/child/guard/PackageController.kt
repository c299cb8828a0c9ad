package com.torderex.child.guard

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.UserManager
import android.util.Log
import com.torderex.child.admin.KalkanDeviceAdminReceiver
import com.torderex.policy.AppInfo
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.SuspensionPlan

/** Device-owner controls: package suspension and family restrictions. */
class PackageController(private val context: Context) {

    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, KalkanDeviceAdminReceiver::class.java)

    fun isOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    fun launchableApps(): List<AppInfo> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // MATCH_ALL also returns launcher activities of disabled or not-yet-matched components, so
        // the list can include apps the user cannot open right now.
        val results = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        return results
            .mapNotNull { ri ->
                val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                // This app is left out so it can never be offered for suspension.
                if (pkg == context.packageName) return@mapNotNull null
                val label = ri.loadLabel(context.packageManager)?.toString().orEmpty().ifBlank { pkg }
                AppInfo(pkg, label)
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Protects Kalkan itself: blocks uninstall and tries to exempt the app from
     * battery optimizations.
     */
    fun protectSelf() {
        exemptBattery()
        if (!isOwner()) return
        runCatching {
            dpm.setUninstallBlocked(admin, context.packageName, true)
            dpm.setShortSupportMessage(admin, "Silmek için uygulamada ebeveyn PIN’i gerekir.")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+: also blocks clearing app data / force-stopping the app.
                dpm.setUserControlDisabledPackages(admin, listOf(context.packageName))
            }
        }.onFailure { Log.w(TAG, "Uygulama kilidi uygulanamadı", it) }
    }

    fun ignoringBatteryOptimizations(): Boolean {
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Adds us to the device-idle power whitelist via IDeviceIdleController (device-owner only,
     * hidden API → reflection). Tried once per process; failures are logged.
     */
    fun exemptBattery() {
        // The flag is shared by every instance in the process and is set before the attempt, so a
        // failed attempt is not retried until the process restarts.
        if (ignoringBatteryOptimizations() || batteryExemptTried) return
        if (!isOwner()) return
        batteryExemptTried = true
        runCatching {
            val smClass = Class.forName("android.os.ServiceManager")
            val binder = smClass.getMethod("getService", String::class.java)
                .invoke(null, "deviceidle") ?: return
            val stubClass = Class.forName("android.os.IDeviceIdleController\$Stub")
            val asInterface = stubClass.getMethod("asInterface", IBinder::class.java)
            val controller = asInterface.invoke(null, binder) ?: return
            // Only the single-String overload is used; if no such method exists, nothing happens
            // and nothing is logged.
            val m = controller.javaClass.methods.firstOrNull { it.name == "addPowerSaveWhitelistApp" && it.parameterTypes.contentEquals(arrayOf(String::class.java)) }
            m?.invoke(controller, context.packageName)
        }.onFailure { Log.w(TAG, "Pil kısıtı kapatılamadı", it) }
    }

    /** Undoes [protectSelf] so Kalkan can be uninstalled. */
    fun clearSelfProtection() {
        if (!isOwner()) return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dpm.setUserControlDisabledPackages(admin, emptyList())
            }
            dpm.setUninstallBlocked(admin, context.packageName, false)
            dpm.setApplicationHidden(admin, "com.android.settings", false)
        }.onFailure { Log.w(TAG, "Uygulama kilidi kaldırılamadı", it) }
    }

    /**
     * Applies a suspension plan and the policy's device restrictions.
     * Returns false when not device owner or on failure.
     */
    fun apply(plan: SuspensionPlan, policy: FamilyPolicy): Boolean {
        if (!isOwner()) return false
        // Steps are not rolled back. If a call throws partway, the earlier changes stay in force
        // and the result is false.
        return runCatching {
            setSuspended(plan.suspend, true)
            // Unsuspend runs after suspend, so a package in both sets ends up unsuspended.
            setSuspended(plan.unsuspend, false)
            dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)

            // While a release PIN is set, lock down tampering vectors: safe boot / factory
            // reset / add user / adb debugging.
            if (policy.releasePinHash.isNotEmpty()) {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
                // Lock USB/adb debugging unless this is a debuggable build.
                val debuggable = (context.applicationInfo.flags and
                    ApplicationInfo.FLAG_DEBUGGABLE) != 0
                // A debuggable build keeps adb, so developers are not locked out once a PIN is
                // set.
                if (!debuggable) dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            } else {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            }

            // Prevent changing the Private DNS while a filter is ON.
            if (policy.webFilterEnabled || (policy.wordFilterEnabled && policy.blockedWords.isNotEmpty())) {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            } else {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            }

            // Hide Settings only when the lock option is on AND a release PIN exists.
            val hideSettings = policy.lockSettingsWhileBlocked && policy.releasePinHash.isNotEmpty()
            dpm.setApplicationHidden(admin, "com.android.settings", hideSettings)
            true
        }.onFailure {
            Log.w(TAG, "Uygulama kısıtı uygulanamadı", it)
        }.getOrDefault(false)
    }

    /** Sets or clears this app as the always-on VPN package (without lockdown). */
    fun setAlwaysOnVpn(enabled: Boolean) {
        if (!isOwner()) return
        runCatching {
            dpm.setAlwaysOnVpnPackage(
                admin,
                if (enabled) context.packageName else null,
                /* lockdownEnabled = */ false,
            )
        }.onFailure { Log.w(TAG, "Sürekli VPN ayarlanamadı", it) }
    }

    /** Best-effort unsuspend of a set of packages. */
    fun unsuspend(packages: Set<String>) {
        if (!isOwner() || packages.isEmpty()) return
        // Errors are dropped without logging.
        runCatching { setSuspended(packages, false) }
    }

    /** Releases everything Kalkan manages and gives up device ownership. */
    fun release(suspended: Set<String>) {
        if (!isOwner()) return
        runCatching {
            // Every call below needs device-owner rights, so clearDeviceOwnerApp must stay last;
            // after it, the admin calls would be rejected.
            setSuspended(suspended, false)
            // Must clear always-on VPN before we drop device-owner power below.
            dpm.setAlwaysOnVpnPackage(admin, null, false)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            dpm.setApplicationHidden(admin, "com.android.settings", false)
            clearSelfProtection()
            dpm.clearDeviceOwnerApp(context.packageName)
        }.onFailure { Log.w(TAG, "Yönetim kaldırılamadı", it) }
    }

    /**
     * An empty set makes no system call.
     */
    private fun setSuspended(packages: Set<String>, suspended: Boolean) {
        if (packages.isEmpty()) return
        // Suspend in chunks of 50 packages per call.
        packages.chunked(50).forEach { chunk ->
            dpm.setPackagesSuspended(admin, chunk.toTypedArray(), suspended)
        }
    }

    private companion object {
        const val TAG = "TordeRex"
        var batteryExemptTried = false
    }
}
