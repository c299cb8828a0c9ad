package com.torderex.child.guard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.torderex.child.ChildApp
import com.torderex.child.R
import com.torderex.policy.EnforcementDecider
import com.torderex.policy.GeoFix
import com.torderex.policy.SuspensionPlan
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The guard: a foreground service whose loop measures, syncs with the parent and enforces the
 * policy every few seconds. It is a VpnService so that the DNS tunnel can run in it.
 */
class GuardService : VpnService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null
    private val cover by lazy { ScreenCover(this) }
    private val tunnel by lazy { DnsTunnel(this) }
    /** The last app seen in front; a quiet app keeps its place once its events leave the window. */
    private var lastForeground: String? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Koruma", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            1,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.vy_logo)
                .setContentTitle("VY Safe Kids")
                .setContentText("Süre koruması çalışıyor")
                .setOngoing(true)
                .build(),
        )
        if (loop == null) {
            loop = scope.launch {
                while (isActive) {
                    runCatching { tick() }
                    withTimeoutOrNull(TICK_MS) { wake.receive() }
                }
            }
        } else {
            wake.trySend(Unit)
        }
        return START_STICKY
    }

    /** One guard tick: measure, sync with the parent, then enforce the policy. */
    internal suspend fun tick() {
        val app = application as ChildApp
        val store = app.store
        val usage = UsageReader(this)
        store.updateUsage(usage.readToday())
        lastLocation()?.let { store.updateFix(it.toFix()) }
        app.remote.sync()

        val state = store.current()
        val policy = state.policy
        val controller = PackageController(this)
        if (state.enforcementEnabled) {
            val used = state.usage?.totalForegroundMs ?: 0L
            val reason = EnforcementDecider.reason(policy, used)
            val allowed = AllowlistBuilder(this).build(policy, reason)
            controller.protectSelf()
            val target = if (reason == null) {
                emptySet()
            } else {
                controller.launchableApps().map { it.packageName }.filterNot { it in allowed }.toSet()
            }
            if (controller.apply(SuspensionPlan.between(state.suspendedPackages, target), policy)) {
                store.updateSuspended(target)
            }
            val front = usage.foregroundPackage()?.also { lastForeground = it } ?: lastForeground
            val covered = reason != null && front != null && front !in allowed && !AppVisibility.resumed
            cover.update(
                if (covered) EnforcementDecider.headline(policy, System.currentTimeMillis(), ZoneId.systemDefault(), used) else null,
            )
        } else {
            controller.unsuspend(state.suspendedPackages)
            store.updateSuspended(emptySet())
            cover.update(null)
        }

        val filtering = state.enforcementEnabled &&
            (policy.webFilterEnabled || (policy.wordFilterEnabled && policy.blockedWords.isNotEmpty()))
        if (filtering) {
            controller.setAlwaysOnVpn(true)
            tunnel.blockedDomains = if (policy.webFilterEnabled) policy.blockedDomains else emptySet()
            tunnel.blockedWords = if (policy.wordFilterEnabled) policy.blockedWords else emptySet()
            tunnel.safeSearch = policy.safeSearch
            // The tunnel starts only when no consent is needed and the upstream DNS answers, so the
            // phone's internet is never cut.
            if (prepare(this) == null && tunnel.probe()) {
                tunnel.start(getSystemService(ConnectivityManager::class.java).activeNetwork)
            }
        } else {
            tunnel.stop()
            controller.setAlwaysOnVpn(false)
        }
    }

    private fun lastLocation(): Location? {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(LocationManager::class.java) ?: return null
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    private fun shutDown() {
        loop?.cancel()
        loop = null
        cover.update(null)
        tunnel.stop()
    }

    override fun onDestroy() {
        shutDown()
        scope.cancel()
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "guard"
        private const val TICK_MS = 5_000L
        @Volatile private var running: GuardService? = null

        /** Starts the guard, or wakes a running one for a tick now. */
        fun poke(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, GuardService::class.java))

        /** Stops the loop, removes the cover and the tunnel, and stops the service. */
        fun halt(context: Context) {
            running?.shutDown()
            context.stopService(Intent(context, GuardService::class.java))
        }

        fun stopTunnel(@Suppress("UNUSED_PARAMETER") context: Context) {
            running?.tunnel?.stop()
        }
    }
}

/**
 * Location time is milliseconds since the epoch and is copied unchanged.
 */
private fun Location.toFix() = GeoFix(
    latitude = latitude,
    longitude = longitude,
    timestampMs = time,
)
