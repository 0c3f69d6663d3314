/*
 * Handles the broadcasts from deadline notifications and alarms, dispatching on the intent action.
 * DISMISS and SNOOZE build the same REMIND PendingIntent, so one cancels the alarm the other sets.
 * REMIND later re-posts the deadline. REPLY and DO pass notification input to Alerts on a
 * background thread, kept alive by goAsync.
 */
package com.selmelia.alerts

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.selmelia.widget.DeadlineWidget
import kotlin.concurrent.thread

class AlertActions : BroadcastReceiver() {
  override fun onReceive(ctx: Context, i: Intent) {
    // A Deadline exists only if an "id" extra is present. A missing label becomes "Deadline" and a
    // missing due becomes 0, and every deadline branch ignores an empty id.
    val d = if (i.hasExtra("id"))
      Alerts.Deadline(i.getStringExtra("id") ?: "", i.getStringExtra("label") ?: "Deadline", i.getStringExtra("ref") ?: "", i.getLongExtra("due", 0L))
    else null
    when (i.action) {
      DISMISS -> if (d != null && d.id.isNotEmpty()) {
        // Cancel any pending re-fire and clear the notification.
        val r = Intent(ctx, AlertActions::class.java).setAction(REMIND).putExtra("id", d.id).putExtra("label", d.label).putExtra("ref", d.ref).putExtra("due", d.due)
        // The request code nid(id)+2 and the REMIND action match SNOOZE's PendingIntent, which is
        // what lets cancel find that pending alarm.
        val pi = PendingIntent.getBroadcast(ctx, Alerts.nid(d.id) + 2, r, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        NotificationManagerCompat.from(ctx).cancel(Alerts.nid(d.id))
        // After the notification is cleared, the group, the widget and the ticker are refreshed.
        Alerts.regroup(ctx); DeadlineWidget.redraw(ctx); Ticker.schedule(ctx)
      }
      SNOOZE -> if (d != null && d.id.isNotEmpty()) {
        // Re-alert in one hour and re-post the notification showing the reminder time.
        val fire = System.currentTimeMillis() + 60 * 60_000L
        val r = Intent(ctx, AlertActions::class.java).setAction(REMIND).putExtra("id", d.id).putExtra("label", d.label).putExtra("ref", d.ref).putExtra("due", d.due)
        // This is the same PendingIntent as in DISMISS, so snoozing again replaces the earlier
        // alarm instead of adding a second one.
        val pi = PendingIntent.getBroadcast(ctx, Alerts.nid(d.id) + 2, r, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi)
        // In "et" mode the note gets an " ET" suffix, for example "Reminder at 3:00 ET".
        Alerts.post(ctx, d, false, note = "Reminder at " + Fmt.clock(fire, Alerts.timeMode(ctx)) + (if (Alerts.timeMode(ctx) == "et") " ET" else ""))
      }
      // A past-due deadline that is no longer in the cached list is dropped silently.
      REMIND -> if (d != null && d.id.isNotEmpty() && Alerts.enabled(ctx) &&
          (Alerts.cached(ctx).any { it.id == d.id } || d.due > System.currentTimeMillis())) {
        Alerts.post(ctx, d, true)
      }
      TICK -> { Alerts.refreshShown(ctx); DeadlineWidget.redraw(ctx); Ticker.schedule(ctx) }
      // Only "local" switches to "et". Any other stored value, "et" included, switches to "local".
      TOGGLE_TZ -> Alerts.setTimeMode(ctx, if (Alerts.timeMode(ctx) == "local") "et" else "local", true)
      REPLY -> {
        // Quick reply from the notification. RemoteInput carries the typed text; goAsync keeps the
        // receiver alive while the reply is handled.
        val text = RemoteInput.getResultsFromIntent(i)
          ?.getCharSequence(KEY_REPLY)?.toString()?.trim() ?: ""
        // Without a "notice" extra the method returns before goAsync, so nothing is handled.
        val noticeId = i.getStringExtra("notice") ?: return
        val pr = goAsync()
        // The finally calls finish even if the handler throws, so the pending result is always
        // released.
        thread {
          try {
            Alerts.replyFromNotification(
              ctx.applicationContext,
              nid = i.getIntExtra("nid", noticeId.hashCode()),
              channel = i.getStringExtra("ch") ?: "chat",
              noticeId = noticeId,
              title = i.getStringExtra("title") ?: "Avertyn",
              target = i.getStringExtra("target") ?: "",
              openArg = i.getStringExtra("open") ?: "",
              text = text,
            )
          } finally { pr.finish() }
        }
      }
      DO -> {
        // Notification action button; goAsync keeps the receiver alive while it is handled.
        val noticeId = i.getStringExtra("notice") ?: return
        // DO needs both "notice" and "key". If either is missing, it returns before goAsync.
        val key = i.getStringExtra("key") ?: return
        val pr = goAsync()
        thread {
          try {
            Alerts.doFromNotification(
              ctx.applicationContext,
              nid = i.getIntExtra("nid", noticeId.hashCode()),
              channel = i.getStringExtra("ch") ?: "",
              noticeId = noticeId,
              key = key,
              label = i.getStringExtra("label") ?: "",
              title = i.getStringExtra("title") ?: "Avertyn",
              target = i.getStringExtra("target") ?: "",
              openArg = i.getStringExtra("open") ?: "",
            )
          } finally { pr.finish() }
        }
      }
    }
  }

  companion object {
    const val DISMISS = "com.selmelia.alerts.DISMISS"
    const val SNOOZE = "com.selmelia.alerts.SNOOZE"
    const val REMIND = "com.selmelia.alerts.REMIND"
    const val TICK = "com.selmelia.alerts.TICK"
    const val TOGGLE_TZ = "com.selmelia.alerts.TOGGLE_TZ"
    const val REPLY = "com.selmelia.alerts.REPLY"
    const val DO = "com.selmelia.alerts.DO"
    /**
     * This key must match the one the RemoteInput was built with. Otherwise the reply text comes
     * out empty.
     */
    const val KEY_REPLY = "avertyn_reply"                    // RemoteInput result key
  }
}
