package com.torderex.policy

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

object DayClock {
    /** Local midnight of the day holding [now]; atStartOfDay also covers days that begin at 01:00. */
    fun startOfDay(now: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
}

/** One foreground (resumed) or background (paused) event of a package. */
data class UsageMark(val packageName: String, val timeMs: Long, val foreground: Boolean)

@Serializable
data class UsageSnapshot(
    val dayStartMs: Long,
    val totalForegroundMs: Long = 0,
    val perApp: Map<String, Long> = emptyMap(),
)

object UsageAccumulator {
    /** Foreground time per package between [dayStart] and [now], from time-ordered marks. */
    fun totals(marks: List<UsageMark>, dayStart: Long, now: Long, ignored: Set<String>): Map<String, Long> {
        val totals = mutableMapOf<String, Long>()
        val since = mutableMapOf<String, Long>()
        val seen = mutableSetOf<String>()
        for (mark in marks) {
            val pkg = mark.packageName
            if (pkg in ignored) continue
            val time = mark.timeMs.coerceIn(dayStart, now)
            if (mark.foreground) {
                since.putIfAbsent(pkg, time)
            } else {
                // A first mark that is a background one: the app was already in front at day start.
                val from = since.remove(pkg) ?: dayStart.takeIf { pkg !in seen }
                if (from != null) totals.merge(pkg, time - from, Long::plus)
            }
            seen += pkg
        }
        // Apps still in front count up to now.
        since.forEach { (pkg, from) -> totals.merge(pkg, now - from, Long::plus) }
        return totals
    }
}
