package com.selmelia.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the status of SelfInstall.install()'s session commit. */
class SelfInstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status counts as a failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> { /* nothing to do: the app is being replaced */ }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Show the system confirmation only while the app is in the foreground;
                // otherwise fall back to the notification.
                val act = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // Reads foreground when the callback arrives, not when the install was queued.
                if (SelfInstall.foreground && act != null) {
                    // Starting an activity from a receiver's context needs NEW_TASK.
                    try { ctx.startActivity(act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    catch (e: Exception) { SelfInstall.fallback(ctx, "confirm") }
                } else SelfInstall.fallback(ctx, "Android asked for confirmation")
            }
            else -> SelfInstall.fallback(ctx, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "install failed")
        }
    }
}
