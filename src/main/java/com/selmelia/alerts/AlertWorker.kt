package com.selmelia.alerts

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selmelia.widget.DeadlineWidget

/** Background alert worker: runs the alert check when notifications are enabled, pushes the
 *  time mode and refreshes the widget's deadline data. Any failure asks WorkManager to retry. */
class AlertWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
  /**
   * Time mode and widget refresh run even when alerts are disabled. Any Exception, including one
   * from the widget fetch, retries the whole job, alert check included.
   */
  override fun doWork(): Result {
    return try {
      if (Alerts.enabled(applicationContext)) Alerts.run(applicationContext)
      Alerts.pushTimeMode(applicationContext)
      DeadlineWidget.fetchNow(applicationContext)
      Result.success()
    } catch (e: Exception) { Result.retry() }
  }
}
