package com.torderex.child.guard

import android.location.Location
import com.torderex.policy.GeoFix

/**
 * Location time is milliseconds since the epoch and is copied unchanged.
 */
private fun Location.toFix() = GeoFix(
    latitude = latitude,
    longitude = longitude,
    timestampMs = time,
)
