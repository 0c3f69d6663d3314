/*
 * When auto-check is on, checks for a newer version, then downloads it for Updater.ready, or only
 * notifies when auto-download is off or Wi-Fi-only meets a metered network.
 */
package com.selmelia.updates

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class UpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        val prefs = Updater.prefs(ctx)
        if (!prefs.autoCheck) return Result.success()
        return try {
            val u = Updater.check(ctx) ?: return Result.success()
            if (prefs.autoDownload && !(prefs.wifiOnly && Updater.metered(ctx))) {
                // A failed download notifies first, then rethrows so the outer catch returns
                // retry.
                try { Updater.ready(ctx, u, Updater.download(ctx, u)) }
                catch (e: Exception) { Updater.notifyAvailable(ctx, u); throw e }
            } else Updater.notifyAvailable(ctx, u)
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }
}
