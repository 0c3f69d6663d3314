/*
 * Decides from the stored preferences and network state whether to only notify or to download,
 * then passes the downloaded file to Updater.ready. A failed check or download returns retry, so
 * WorkManager runs the job again.
 */
package com.selmelia.updates

import android.content.Context
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Checks for an update when a push arrives; downloads it in the foreground if the
 *  preferences allow, otherwise only notifies. */
class PushUpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        val prefs = Updater.prefs(ctx)
        if (!prefs.autoCheck) return Result.success()
        // A null result from check means no newer version, which ends the work as success.
        val u = try { Updater.check(ctx) } catch (e: Exception) { return Result.retry() } ?: return Result.success()
        if (!prefs.autoDownload || (prefs.wifiOnly && Updater.metered(ctx))) {
            Updater.notifyAvailable(ctx, u); return Result.success()
        }
        Updater.tryForeground(this)
        return try {
            Updater.ready(ctx, u, Updater.download(ctx, u))
            Result.success()
        } catch (e: Exception) {
            // A failed download still leaves an update notification before the retry.
            Updater.notifyAvailable(ctx, u)
            Result.retry()
        }
    }

    override fun getForegroundInfo(): ForegroundInfo = Updater.foregroundInfo(applicationContext)
}
