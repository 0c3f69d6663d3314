/*
 * Drives the DeadlineWidget receiver as a placed widget with id 7 against the stub server,
 * rewriting data.json before each fetch and reading the drawn views through Robolectric's
 * AppWidgetManager shadow. Each broadcast goes through send, which waits in done for the
 * receiver's pending result, so assertions see the finished drawing. place walks the sign-in path
 * and polls until the first fetch has drawn rows or an ok message. The tests then check what size,
 * a stale cache, a stopped server, empty data and an unknown token each change on screen.
 */
package com.selmelia.widget

import android.appwidget.AppWidgetManager.*
import android.content.*
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.selmelia.*
import com.selmelia.R.id.*
import com.selmelia.alerts.Alerts
import com.selmelia.updates.UpdaterModule
import java.util.TimeZone
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A placed widget (id 7), drawn from the stub server's device_widget. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val mgr = getInstance(ctx)
  private val root = Host.root()
  /**
   * A var because staleFailedClearRevoked stops this server and serves the same root again.
   */
  private var srv = Host.serve(root)
  /**
   * The six row slots in order; tests assert which of them are visible.
   */
  private val rows = intArrayOf(r1, r2, r3, r4, r5, r6)
  // The manifest's receiver, as Robolectric registered it.
  private val w get() = shadowOf(ctx).registeredReceivers.first { it.broadcastReceiver is DeadlineWidget }.broadcastReceiver

  @Before fun up() {
    TimeZone.setDefault(TimeZone.getTimeZone("UTC")) // the phone's zone is not ET
  }
  /**
   * Null puts back the system default zone for whatever runs next in this JVM.
   */
  @After fun down() = TimeZone.setDefault(null)

  /**
   * The !! makes a view missing from widget 7's drawing fail the test at once.
   */
  private fun v(id: Int) = shadowOf(mgr).getViewFor(7).findViewById<View>(id)!!
  private fun t(id: Int) = (v(id) as TextView).text.toString()
  /**
   * Keeps the given order, so comparing with a list checks both which views show and which stay
   * hidden.
   */
  private fun on(vararg ids: Int) = ids.filter { v(it).visibility == View.VISIBLE }
  /**
   * Deadline i gets id i, label "Step i due" and ref CV-i, so data("t", -90, 120) gives CV-0
   * overdue by 90 minutes and CV-1 due in two hours.
   */
  private fun data(token: String, vararg mins: Int) = root.resolve("data.json").toFile().writeText("""{"workspaces":[{"token":"$token",
    "needs_reply":3,"deadlines":[${mins.withIndex().joinToString { (i, m) -> """{"id":"$i","label":"Step $i due","ref":"CV-$i","due_in_minutes":$m}""" }}]}]}""")
  /** Back once the receiver's work, async or not, is done. */
  private fun done() { ShadowLooper.idleMainLooper(); shadowOf(shadowOf(w).originalPendingResult).future.get() }
  private fun send(i: Intent) { ctx.sendBroadcast(i.setClass(ctx, DeadlineWidget::class.java).putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(7))); done() }
  /**
   * Stores the new size on the manager first, so the receiver reads it back when the
   * options-changed broadcast arrives.
   */
  private fun resize(w: Int, h: Int) = bundleOf(OPTION_APPWIDGET_MIN_WIDTH to w, OPTION_APPWIDGET_MAX_HEIGHT to h).let {
    mgr.updateAppWidgetOptions(7, it); send(Intent(ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(EXTRA_APPWIDGET_ID, 7).putExtra(EXTRA_APPWIDGET_OPTIONS, it))
  }
  private fun refresh() { v(R.id.refresh).performClick(); done() }
  /** Placed signed out, then signed in from JS; the lock holds the first fetch back. */
  private fun place(vararg mins: Int) {
    data("t", *mins)
    shadowOf(mgr).bindAppWidgetId(7, ComponentName(ctx, DeadlineWidget::class.java))
    send(Intent(ACTION_APPWIDGET_UPDATE))
    assertEquals("Sign in to see your deadlines", t(msg_t))
    assertEquals(listOf(b_signin), on(b_signin, R.id.refresh, counts, *rows))
    // setToken starts the first fetch, and holding the same lock keeps it from drawing until the
    // interim message has been checked.
    synchronized(DeadlineWidget) {
      Host.module<UpdaterModule>("AvertynUpdater").setToken("t")
      assertEquals("Getting your deadlines", t(msg_t))
    }
    // Looks up to 500 times at 20 ms apart, about ten seconds, taking the lock for each look.
    repeat(500) { synchronized(DeadlineWidget) { if (on(*rows, msg_t_ok).isNotEmpty()) return }; Thread.sleep(20) }
    fail()
  }

  @Test fun rowsBudgetNarrow() {
    // Three deadlines are past, one is two hours out and the rest are further off.
    place(-300, -200, -90, 120, 600, 2000, 5000)
    assertEquals(listOf(r1, r2, r3, r4), on(*rows))
    // Only the latest two past deadlines fill r1 and r2, so r1 shows Step 1, overdue 200 minutes
    // (3h 20m); r3 shows Step 3, whose 120 minutes read 1h 59m once time has passed since the
    // server started.
    assertEquals("latest 2 of 3|3|3|Step 1|3h 20m|Step 3|1h 59m", listOf(grp_over_n, c_over_red_n, c_reply_n, r1_a, r1_cd, r3_a, r3_cd).joinToString("|") { t(it) })
    assertTrue(t(r3_b).startsWith("CV-3 · "))
    assertEquals(listOf(updated, R.id.refresh, counts, b_scan), on(updated, updated_stale, msg, R.id.refresh, counts, b_scan, b_signin, b_scan2))
    assertEquals("Deadlines", t(title))
    resize(400, 1000); assertEquals(rows.toList(), on(*rows))
    // At this height only one row fits, and it is the first upcoming one, not an overdue one.
    resize(400, 200); assertEquals(listOf(r3), on(*rows))
    resize(300, 420); assertTrue(t(r3_b).matches(Regex("(Today|Tomorrow) .* · CV-3")))
  }

  @Test fun staleFailedClearRevoked() {
    place(-90, 120)
    val p = ctx.getSharedPreferences("avertyn_widget", 0) // the last response, hours on
    // Backdating the cached response's as_of makes it many hours old, so the next draw must show
    // the stale label.
    p.edit().putString("data", JSONObject(p.getString("data", null)!!).put("as_of", "2020-01-01T00:00:00Z").toString()).commit()
    resize(0, 0)
    assertEquals(listOf(updated_stale), on(updated, updated_stale))
    assertTrue(t(updated_stale).startsWith("Last updated "))
    srv.stop()
    // With the server down the fetch fails, yet the cached rows stay on screen.
    refresh(); assertEquals("Couldn’t update", t(msg_t))
    assertEquals(listOf(r1, r3), on(*rows))
    assertTrue(t(updated_stale).startsWith("Offline · "))
    srv = Host.serve(root); data("t", 2000)
    // 2000 minutes is beyond 24 hours, so nothing counts as due soon, but the next deadline is
    // still named.
    refresh(); assertEquals("Nothing due in the next 24 hours", t(msg_t_ok))
    assertTrue(t(msg_b_ok).startsWith("Next: Step 0 · CV-0 · "))
    data("t")
    refresh(); assertEquals("No open deadlines", t(msg_t_ok))
    // No workspace has this token, so the server answers revoked; the widget returns to sign-in
    // and the stored token is cleared to null.
    data("someone else")
    refresh(); assertEquals("Sign in to see your deadlines null", t(msg_t) + " " + Alerts.token(ctx))
  }
}
