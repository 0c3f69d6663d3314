package com.selmelia.alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.selmelia.widget.DeadlineWidget

/**
 * The minute tick that keeps countdowns current on the widget and on shown deadline
 * notifications. Each TICK re-plans the next one, so there is never more than one alarm.
 */
object Ticker {
  // Kept apart from the widget's request codes 7301, 7303 and 7310.
  private const val RC = 7302

  fun schedule(ctx: Context) {
    val pi = PendingIntent.getBroadcast(ctx, RC,
      Intent(ctx, AlertActions::class.java).setAction(AlertActions.TICK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // RTC, not a wakeup: a sleeping screen shows no countdown, and the first tick after it wakes
    // catches up. The same PendingIntent replaces any alarm set before.
    if (DeadlineWidget.needsTick(ctx) || Alerts.shown(ctx).isNotEmpty())
      am.set(AlarmManager.RTC, (System.currentTimeMillis() / 60_000 + 1) * 60_000, pi)
    else am.cancel(pi)
  }
}
