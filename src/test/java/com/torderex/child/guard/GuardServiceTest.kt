package com.torderex.child.guard

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.torderex.child.ChildApp
import com.torderex.child.MainActivity
import com.torderex.child.admin.KalkanDeviceAdminReceiver
import com.torderex.policy.FamilyPolicy
import com.torderex.policy.GeoFix
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val app = ApplicationProvider.getApplicationContext<ChildApp>()
    private val service = Robolectric.buildService(GuardService::class.java).create().get()
    private val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    private val now = System.currentTimeMillis()

    /** Installs a package with one activity and returns that activity's ResolveInfo. */
    private fun app(pkg: String): ResolveInfo {
        val info = ApplicationInfo().apply { packageName = pkg }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        return ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
            nonLocalizedLabel = pkg
        }
    }

    @Before
    fun setUp() {
        // Noon here, so that the events below all fall today.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).hour)))
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val packages = shadowOf(app.packageManager)
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), listOf(app("com.game"), app("com.android.dialer")))
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_DIAL), app("com.android.dialer"))
        // 85 seconds of a game today, against a one-minute limit; the game is in front.
        usage.addEvent("com.game", now - 90_000, Event.ACTIVITY_RESUMED)
        usage.addEvent("com.game", now - 10_000, Event.ACTIVITY_PAUSED)
        usage.addEvent("com.game", now - 5_000, Event.ACTIVITY_RESUMED)
        runBlocking { app.store.updatePolicy(FamilyPolicy(revision = 1, dailyLimitMinutes = 1)) }
    }

    private fun tick() {
        runBlocking { service.tick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun cover(): List<String> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java) as WindowManagerImpl)
            .views.map { ((it as LinearLayout).getChildAt(0) as TextView).text.toString() }

    @Test
    fun aReachedLimitSuspendsAndCoversUntilItIsRaised() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, KalkanDeviceAdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.01; longitude = 28.97; time = now }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        tick()
        val state = app.store.state.value
        assertTrue(state.usage!!.totalForegroundMs >= 85_000)
        assertEquals(GeoFix(41.01, 28.97, now), state.lastFix)
        assertEquals(1, cover().size)
        assertTrue(cover()[0].startsWith("Bugünkü süre doldu"))
        assertTrue(dpm.isPackageSuspended(admin, "com.game"))
        assertFalse(dpm.isPackageSuspended(admin, "com.android.dialer"))
        assertEquals(setOf("com.game"), state.suspendedPackages)

        usage.addEvent("com.android.dialer", now - 1_000, Event.ACTIVITY_RESUMED)
        tick()
        assertEquals(emptyList<String>(), cover())

        runBlocking { app.store.updatePolicy(FamilyPolicy(revision = 2, dailyLimitMinutes = 600)) }
        tick()
        assertFalse(dpm.isPackageSuspended(admin, "com.game"))
        assertEquals(emptySet<String>(), app.store.state.value.suspendedPackages)
    }

    @Test
    fun haltRemovesTheCover() {
        tick()
        assertEquals(1, cover().size)
        GuardService.halt(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), cover())
    }

    @Test
    fun comesBackAfterReboot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
