/*
 * Exercises push handling, notification buttons, alarms, AlertWorker, the deadline widget and the
 * Fmt helpers against a stub HTTP server. Before each test a fresh copy of the server root is
 * served, WorkManager runs work synchronously, and the zone is set to America/Los_Angeles; down
 * restores it. push turns string pairs into a RemoteMessage handled by a new
 * AvertynMessagingService, and ws reads what the server stored from data.json. Broadcasts and
 * PendingIntents are followed by draining the main looper. until polls for server-side effects for
 * up to 10 s. Running the Runnable kept in system properties stops the server to simulate being
 * offline.
 */
package com.selmelia.alerts

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.selmelia.Host
import com.selmelia.R
import com.selmelia.push.AvertynMessagingService
import com.selmelia.widget.DeadlineWidget
import java.nio.file.Path
import java.time.Instant
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var root: Path
  private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
  /**
   * Each access creates a new service instance.
   */
  private val svc get() = Robolectric.buildService(AvertynMessagingService::class.java).create().get()

  @Before fun up() {
    root = Host.root(); Host.serve(root)
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
  }
  @After fun down() = TimeZone.setDefault(null)

  private fun push(vararg kv: String) =
    svc.onMessageReceived(RemoteMessage(Bundle().apply { kv.toList().chunked(2).forEach { putString(it[0], it[1]) } }))
  /**
   * The first workspace in the server's data.json, read fresh on each call.
   */
  private fun ws() = JSONObject(root.resolve("data.json").toFile().readText()).getJSONArray("workspaces").getJSONObject(0)
  private fun text(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  private fun title(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  private fun send(pi: PendingIntent) { pi.send(); idle() }
  private fun until(c: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Drains the main looper and waits 20 ms between checks, so posts from background threads get
    // a chance to land.
    while (!c()) { idle(); check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
  }
  private fun reply(a: Notification.Action, s: String) {
    // The action's saved intent gets the typed text under KEY_REPLY and is broadcast, as the
    // system would do for an inline reply.
    val i = shadowOf(a.actionIntent).savedIntent
    RemoteInput.addResultsToIntent(a.remoteInputs, i, Bundle().apply { putCharSequence(AlertActions.KEY_REPLY, s) })
    app.sendBroadcast(i); idle()
  }
  /**
   * Alarms are matched by their PendingIntent's intent action.
   */
  private fun alarms(action: String) = am.scheduledAlarms.filter { it.operation?.let { o -> shadowOf(o).savedIntent.action } == action }
  private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
  /**
   * Binds widget id 1 to DeadlineWidget, so widgetSays can read its message view.
   */
  private fun widget() = shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, ComponentName(app, DeadlineWidget::class.java))
  private fun widgetSays() = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1).findViewById<TextView>(R.id.msg_t)!!.text.toString()

  @Test fun job30_noticeInItsHubWithReplyAndActionButtons() {
    Alerts.setToken(app, "demo-token")
    push("type", "notice", "id", "n1", "title", "Bill paid", "body", "Paid in full", "hub", "bill",
      "reply", "Reply to Dana", "acts", """[{"key":"ack","label":"Got it"}]""")
    val n = nm.allNotifications.single()
    // The hub value bill picks the nfy_bill_warm_bill channel.
    assertEquals("nfy_bill_warm_bill", n.channelId)
    // The Reply button comes before the buttons from acts.
    assertEquals(listOf("Reply", "Got it"), n.actions.map { it.title.toString() })
    assertEquals("Reply to Dana", n.actions[0].remoteInputs[0].label)
    send(n.actions[1].actionIntent)
    // The action is posted to the server off the main thread; the notification text changes once
    // it lands.
    until { text(nm.allNotifications.single()) == "Done: Got it" }
    assertEquals("ack", ws().getJSONArray("actions").getJSONObject(0).getString("key"))
  }

  @Test fun job31_news() {
    Alerts.setToken(app, "demo-token")
    push("type", "news", "id", "w1", "title", "New playbook")
    val n = nm.allNotifications.single()
    assertEquals("New playbook", title(n)); assertEquals("nfy_day_warm_day", n.channelId)
  }

  @Test fun job32_mentionQuickReply_emptyReplySendsNothing() {
    Alerts.setToken(app, "demo-token")
    push("type", "mention", "id", "m1", "ref", "CV-1", "title", "Dana mentioned you", "text", "@you look")
    val n = nm.allNotifications.single()
    assertEquals("nfy_chat_warm_chat", n.channelId)
    // A whitespace-only reply sends nothing: only one reply, tied to notice m1, reaches the
    // server.
    reply(n.actions[0], "  ")
    reply(n.actions[0], "On it")
    until { text(nm.allNotifications.single()) == "Reply sent: On it" }
    val r = ws().getJSONArray("replies")
    assertEquals(1, r.length()); assertEquals("m1", r.getJSONObject(0).getString("notice"))
  }

  @Test fun job33_deadlineStageSnoozeRemindDismiss_andServerReminder() {
    Alerts.setToken(app, "demo-token")
    val due = System.currentTimeMillis() + 3 * 3600_000
    push("type", "deadline", "id", "d1", "label", "Brief", "ref", "CV-1", "due_at", iso(due), "stage", "24h")
    val nid = Alerts.nid("d1")
    val n = nm.getNotification(nid)
    // Stage 24h picks the "Due within 24 hours" title even though the due time is 3 h out.
    assertEquals("Due within 24 hours: Brief", title(n))
    assertEquals(listOf("Dismiss", "Snooze 1 h"), n.actions.map { it.title.toString() })
    send(n.actions[1].actionIntent)
    val remind = alarms(AlertActions.REMIND).single()
    // Snooze schedules a REMIND alarm about an hour out, within a minute, and adds "Reminder at"
    // to the big text.
    assertTrue(Math.abs(remind.triggerAtTime - System.currentTimeMillis() - 3600_000) < 60_000)
    assertTrue(nm.getNotification(nid).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.contains("Reminder at"))
    send(n.actions[0].actionIntent)
    // Dismiss cancels both the notification and the pending REMIND alarm.
    assertNull(nm.getNotification(nid)); assertTrue(alarms(AlertActions.REMIND).isEmpty())
    // Firing the captured remind intent still posts a notification titled with the label.
    app.sendBroadcast(shadowOf(remind.operation).savedIntent); idle()
    assertEquals("Brief", title(nm.getNotification(nid)))
    push("type", "deadline", "id", "d2", "label", "Brief", "due_at", iso(due), "stage", "r:7", "title", "Call the court")
    // For stage r:7, the pushed title is used as the notification title.
    assertEquals("Call the court", title(nm.getNotification(Alerts.nid("d2"))))
  }

  @Test fun job34_appUpdatePushQueuesTheCheck() {
    push("type", "app_update")
    // No token is set here, yet app_update still enqueues the unique check work.
    assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("avertyn-push-update").get().size)
  }

  @Test fun job35_newTokenRegistersPush() {
    Alerts.setToken(app, "demo-token")
    svc.onNewToken("push-1")
    // A new push token is sent to the server as push_token.
    assertEquals("push-1", ws().getString("push_token"))
  }

  @Test fun job36_alertWorkerPostsCurrentStages_retriesOffline() {
    Alerts.setToken(app, "demo-token")
    val w = TestListenableWorkerBuilder.from(app, AlertWorker::class.java).build()
    assertEquals(Result.success(), w.startWork().get())
    // With the stub data, the worker caches four deadlines.
    assertEquals(4, Alerts.cached(app).size)
    // dl-1 passed 90 min ago, dl-4 is a week out: neither has a current stage.
    assertEquals(listOf(null, "Due within 24 hours: Serve the witness list", "Due within 24 hours: Answer the interrogatories", null),
      (1..4).map { nm.getNotification(Alerts.nid("dl-$it"))?.let(::title) })
    assertEquals(3, nm.size()) // and the group summary
    (System.getProperties()["stub.server"] as Runnable).run()
    // With the server stopped, the worker asks for a retry rather than failing.
    assertEquals(Result.retry(), TestListenableWorkerBuilder.from(app, AlertWorker::class.java).build().startWork().get())
  }

  @Test fun job37_tickKeepsOneAlarmWhileShown_toggleTzRedrawsAndPushes() {
    Alerts.setToken(app, "demo-token")
    val due = System.currentTimeMillis() + 3 * 3600_000
    push("type", "deadline", "id", "d1", "label", "Brief", "due_at", iso(due), "stage", "1h")
    val nid = Alerts.nid("d1")
    // In ET mode the text shows the ET clock first, with local time in parentheses.
    assertTrue(text(nm.getNotification(nid)).contains(Fmt.clock(due, "et") + " ET (" + Fmt.clock(due, "local") + " your time)"))
    am.fireAlarm(alarms(AlertActions.TICK).single()); idle()
    // After a TICK fires, exactly one TICK is rescheduled within the next minute.
    assertTrue(alarms(AlertActions.TICK).single().triggerAtTime - System.currentTimeMillis() in 0..60_000)
    app.sendBroadcast(Intent(app, AlertActions::class.java).setAction(AlertActions.TOGGLE_TZ)); idle()
    assertEquals("local", Alerts.timeMode(app))
    // TOGGLE_TZ switches to local mode and swaps the order of the two clocks.
    assertTrue(text(nm.getNotification(nid)).contains(Fmt.clock(due, "local") + " (" + Fmt.clock(due, "et") + " ET)"))
    // The new mode reaches the server, and then the dirty flag clears.
    until { ws().getString("time_mode") == "local" && !Alerts.timeModeDirty(app) }
    send(nm.getNotification(nid).actions[0].actionIntent)
    // After the first button is tapped, no TICK alarm is left.
    assertTrue(alarms(AlertActions.TICK).isEmpty())
  }

  @Test fun job38_noTokenDropsEveryPush_widgetShowsSignIn() {
    widget()
    push("type", "notice", "id", "n1", "title", "T")
    push("type", "news", "id", "w1", "title", "T")
    push("type", "mention", "id", "m1", "title", "T")
    push("type", "deadline", "id", "d1", "stage", "24h")
    // Without a token, every push type is dropped.
    assertEquals(0, nm.size())
    DeadlineWidget.fetchNow(app)
    assertEquals("Sign in to see your deadlines", widgetSays())
  }

  @Test fun stagePostedOnceByPushOrRun() {
    Alerts.setToken(app, "demo-token")
    // The run posts current stages; cancelAll then clears them.
    Alerts.run(app)
    app.getSystemService(NotificationManager::class.java)!!.cancelAll()
    push("type", "deadline", "id", "dl-2", "label", "Serve", "stage", "24h")
    Alerts.run(app)
    // The 24h stage for dl-2 was already posted by the run, so neither the push nor a second run
    // posts it again.
    assertEquals(0, nm.size())
    push("type", "deadline", "id", "dl-2", "label", "Serve", "stage", "1h")
    // A new stage for the same deadline posts at once.
    assertEquals("Due within 1 hour: Serve", title(nm.getNotification(Alerts.nid("dl-2"))))
  }

  // nt-601 and nt-602 hash to 2k and 2k+1; nt-601's third button once took nt-602's PendingIntent.
  @Test fun neighbouringNoticesKeepTheirOwnNotificationAndButtons() {
    Alerts.setToken(app, "demo-token")
    push("type", "notice", "id", "nt-602", "title", "B", "acts", """[{"key":"ack"}]""")
    push("type", "notice", "id", "nt-601", "title", "A", "acts", """[{"key":"a"},{"key":"b"},{"key":"archive"}]""")
    val ns = nm.allNotifications.associateBy(::title)
    assertEquals(setOf("A", "B"), ns.keys)
    ns.values.forEach { send(it.actions[0].actionIntent) }
    until { nm.allNotifications.all { text(it).startsWith("Done: ") } }
    val a = ws().getJSONArray("actions")
    // Each notice's first button records its own key under its own id.
    assertEquals(mapOf("nt-602" to "ack", "nt-601" to "a"),
      (0 until 2).associate { a.getJSONObject(it).getString("notice") to a.getJSONObject(it).getString("key") })
  }

  @Test fun revokedTokenSignsOut() {
    Alerts.setToken(app, "gone"); widget()
    // With the token gone, the worker still succeeds, signs out, and the widget shows sign-in.
    assertEquals(Result.success(), TestListenableWorkerBuilder.from(app, AlertWorker::class.java).build().startWork().get())
    assertNull(Alerts.token(app))
    assertEquals("Sign in to see your deadlines", widgetSays())
  }

  @Test fun timeModeDirtyUntilLanded_serverMirroredOnlyWhenClean() {
    Alerts.setToken(app, "demo-token"); widget()
    (System.getProperties()["stub.server"] as Runnable).run()
    Alerts.setTimeMode(app, "local", true)
    // setTimeMode with the server down stays dirty after 300 ms.
    Thread.sleep(300)
    assertTrue(Alerts.timeModeDirty(app))
    Host.serve(root)
    DeadlineWidget.fetchNow(app)   // dirty: ours goes up, the server's "et" is not taken
    assertEquals("local", ws().getString("time_mode")); assertFalse(Alerts.timeModeDirty(app))
    // data.json is rewritten with the server's mode set to et.
    root.resolve("data.json").toFile().writeText(ws().put("time_mode", "et").let { """{"workspaces":[$it]}""" })
    DeadlineWidget.fetchNow(app)   // clean: the server's mode is mirrored
    assertEquals("et", Alerts.timeMode(app)); assertFalse(Alerts.timeModeDirty(app))
  }

  @Test fun formattingEdges() {
    val m = 60_000L
    val t = Alerts.parseIso("2025-01-15T15:05:00-05:00")!!   // Wed 3:05 PM ET, 12:05 PM PST
    // A fractional .5 second adds 500 ms, and an unparsable string gives null.
    assertEquals(t + 500, Alerts.parseIso("2025-01-15T20:05:00.5Z")); assertNull(Alerts.parseIso("soon"))
    // Countdown ignores direction: 45 min on either side is 45m. 312 min is 5h 12m. 3119 min is 2
    // d 3 h 59 m, but only the two largest units show, giving 2d 3h.
    assertEquals(listOf("45m", "45m", "5h 12m", "2d 3h"), listOf(Fmt.countdown(t, t - 45 * m), Fmt.countdown(t, t + 45 * m),
      Fmt.countdown(t + 312 * m, t), Fmt.countdown(t, t + 3119 * m)))
    // now is t minus 9 h minus the offset. At 0 it is the same day (Today). A day earlier gives
    // Tomorrow; three days earlier gives the weekday. With -3000, now is about 41 h after t, so
    // the date is shown.
    assertEquals(listOf("Today 3:05 PM", "Tomorrow 3:05 PM", "Wed 3:05 PM", "Jan 15 3:05 PM"),
      listOf(0L, 1440L, 3 * 1440L, -3000L).map { Fmt.time(t, "et", t - 9 * 60 * m - it * m) })
    // 1 AM ET on Jan 16 is still Jan 15, 10 PM, on the phone.
    assertEquals("Today 12:05 PM", Fmt.time(t, "local", t + 10 * 60 * m))
    // In ET mode, t + 10 h is 1:05 AM Jan 16 ET, so t is no longer today and shows as a date.
    assertEquals("Jan 15 3:05 PM", Fmt.time(t, "et", t + 10 * 60 * m))
    // In ET mode, beside shows the phone's time ("your time", or the zone abbreviation when the
    // flag is true); in local mode it shows ET.
    assertEquals(listOf("12:05 PM your time", "12:05 PM PST", "3:05 PM ET"),
      listOf(Fmt.beside(t, "et"), Fmt.beside(t, "et", true), Fmt.beside(t, "local")))
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
    // When the phone is on New York time, the ET side note is empty.
    assertEquals("", Fmt.beside(t, "et"))
  }
}
