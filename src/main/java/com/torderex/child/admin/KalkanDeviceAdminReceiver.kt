package com.torderex.child.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.torderex.child.MainActivity
import com.torderex.child.guard.GuardService

/** The device-admin receiver that `dpm set-device-owner` names; it also brings the guard back after a reboot. */
class KalkanDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return super.onReceive(context, intent)
        GuardService.poke(context)
        runCatching {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
