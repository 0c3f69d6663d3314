package com.selmelia.updates

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject

/**
 * Runs for "Download now": checks for the update again and downloads it, in the foreground
 * where the system allows it.
 */
class DownloadNowWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    /**
     * Supplies the notification shown while this work runs in the foreground.
     */
    override fun getForegroundInfo(): ForegroundInfo = Updater.foregroundInfo(applicationContext)

    override fun doWork(): Result {
        val ctx = applicationContext
        // A failed check is reported and then ends as success, so WorkManager does not run it
        // again.
        val u = try { Updater.check(ctx) }
                catch (e: Exception) { Updater.notifyFailed(ctx, JSONObject(), "Couldn't reach updates.example. Check your connection."); return Result.success() }
        // No newer version any more: clear the update notification.
        if (u == null) { try { NotificationManagerCompat.from(ctx).cancel(Updater.NID) } catch (_: Exception) {}; return Result.success() }
        return try {
            // Requested before the progress notification and the download so the long transfer can
            // run as foreground work.
            Updater.tryForeground(this)
            // Show the progress notification right away.
            Updater.notifyDownloading(ctx, u, 0, u.optLong("size", -1))
            Updater.download(ctx, u, true)
            Result.success()
        } catch (e: Exception) {
            // A failed download is not retried.
            Result.success()
        }
    }
}
