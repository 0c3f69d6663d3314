package com.selmelia.alerts

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.selmelia.R
import com.selmelia.notify.Notify
import com.selmelia.widget.DeadlineWidget
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deadline alerts and push notices: the signed-in token, the time mode, the server's RPCs, and
 * every notification the alerts package posts.
 *
 * Notification ids: a deadline's is a multiple of 4 (nid), so nid + 1..3 belong to it alone (nid + 2
 * is its re-fire alarm), all of them 0 or more; notices, news and mentions take negative ids; the group
 * summary takes 2.
 */
object Alerts {
  private const val PREFS = "avertyn_alerts"
  private const val GROUP = "avertyn_deadlines"
  private const val SUMMARY = 2
  private const val HOUR = 3600 * 1000L
  private const val DAY = 24 * HOUR

  // The stages run() posts, latest first: the first one whose time has come is the current one.
  private val STAGES = listOf("due" to 0L, "1h" to HOUR, "24h" to DAY)

  data class Deadline(val id: String, val label: String, val ref: String, val due: Long)

  /** The application context, remembered from any call that passes one; rpc has none. */
  @Volatile private var app: Context? = null

  private fun p(ctx: Context): SharedPreferences {
    app = ctx.applicationContext ?: ctx
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  }

  fun nid(id: String): Int = (id.hashCode() and 0x1fffffff) shl 2

  private fun noticeNid(key: String): Int = key.hashCode() or Int.MIN_VALUE

  private val ISO = Regex("(\\d{4}-\\d\\d-\\d\\d)[Tt ](\\d\\d:\\d\\d)(:\\d\\d)?(\\.\\d+)?(Z|z|[+-]\\d\\d(?::?\\d\\d)?)?")

  /** ISO-8601 date and time to epoch ms; no zone reads as UTC. Null when it doesn't parse. */
  fun parseIso(s: String): Long? {
    val m = ISO.matchEntire(s.trim()) ?: return null
    val (date, hm, sec, frac, zone) = m.destructured
    val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
    val base = try { f.parse(date + "T" + hm + sec.ifEmpty { ":00" })!!.time } catch (_: Exception) { return null }
    val ms = if (frac.isEmpty()) 0L else (frac.substring(1) + "00").take(3).toLong()
    val off = if (zone.isEmpty() || zone.equals("z", true)) 0L else {
      val n = zone.substring(1).replace(":", "")
      val min = n.take(2).toLong() * 60 + (if (n.length > 2) n.substring(2).toLong() else 0L)
      (if (zone[0] == '-') -min else min) * 60_000
    }
    return base + ms - off
  }

  // ── Who is signed in ───────────────────────────────────────────────────────────

  fun token(ctx: Context): String? = p(ctx).getString("token", null)

  /**
   * A new workspace starts with no cached deadlines and no posted stages. Signing out (null)
   * also takes down the deadline notifications, since nothing is shown without a token.
   */
  fun setToken(ctx: Context, token: String?) {
    if (token == token(ctx)) return
    p(ctx).edit().putString("token", token).remove("cache").remove("fired").apply()
    if (token == null) {
      shown(ctx).forEach { NotificationManagerCompat.from(ctx).cancel(it.id) }
      regroup(ctx); Ticker.schedule(ctx)
    }
  }

  fun enabled(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

  // ── Time mode ──────────────────────────────────────────────────────────────────

  fun timeMode(ctx: Context): String = p(ctx).getString("time_mode", "et") ?: "et"

  /**
   * Anything but "local" is "et", the server's default. A change by the user stays marked dirty
   * until the server has it; the push runs on its own thread, as callers may be on the main one,
   * and a failed one is left to the worker.
   */
  fun setTimeMode(ctx: Context, mode: String, byUser: Boolean) {
    val m = if (mode == "local") "local" else "et"
    val e = p(ctx).edit().putString("time_mode", m)
    if (byUser) e.putBoolean("tm_dirty", true)
    e.apply()
    if (byUser) {
      val a = ctx.applicationContext ?: ctx
      thread { try { pushTimeMode(a) } catch (_: Exception) {} }
    }
    DeadlineWidget.redraw(ctx)
    refreshShown(ctx)
  }

  fun timeModeDirty(ctx: Context): Boolean = p(ctx).getBoolean("tm_dirty", false)

  /** Sends a dirty mode. The mark is cleared only if the mode is still the one that landed. */
  fun pushTimeMode(ctx: Context) {
    if (!timeModeDirty(ctx)) return
    val t = token(ctx) ?: return
    val m = timeMode(ctx)
    val r = rpc("set_time_mode", JSONObject().put("p_token", t).put("p_mode", m))
    if (r.optBoolean("ok") && timeMode(ctx) == m) p(ctx).edit().putBoolean("tm_dirty", false).apply()
  }

  // ── Server ─────────────────────────────────────────────────────────────────────

  /** POSTs body to the RPC and returns its JSON reply. Network failures and non-2xx throw. */
  fun rpc(name: String, body: JSONObject): JSONObject {
    val ctx = app ?: throw IllegalStateException("no context yet")
    val base = ctx.getString(R.string.server_url).trimEnd('/')
    val c = URL("$base/rpc/$name").openConnection() as HttpURLConnection
    try {
      c.requestMethod = "POST"
      c.connectTimeout = 15_000; c.readTimeout = 30_000
      c.doOutput = true
      c.setRequestProperty("Content-Type", "application/json")
      c.outputStream.use { it.write(body.toString().toByteArray()) }
      if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} from $name")
      return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    } finally { c.disconnect() }
  }

  /** Best-effort: onNewToken has no one to hand a failure to, and the next token change retries. */
  fun syncPush(ctx: Context, pushToken: String) {
    val t = token(ctx) ?: return
    try { rpc("register_push", JSONObject().put("p_token", t).put("p_push_token", pushToken)) }
    catch (_: Exception) {}
  }

  // ── Alert check ────────────────────────────────────────────────────────────────

  fun schedule(ctx: Context) {
    p(ctx)
    val req = PeriodicWorkRequest.Builder(AlertWorker::class.java, 15, TimeUnit.MINUTES)
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .build()
    WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("avertyn-alerts",
      ExistingPeriodicWorkPolicy.KEEP, req)
  }

  /**
   * Fetches the workspace's deadlines, keeps them for cached(), and posts each one's current
   * stage. A deadline more than an hour past has no current stage. A revoked token signs out;
   * any other refusal throws, so the worker retries.
   */
  fun run(ctx: Context) {
    val t = token(ctx) ?: return
    val r = rpc("device_widget", JSONObject().put("p_token", t))
    if (!r.optBoolean("ok")) {
      if (r.optString("reason") == "revoked") { setToken(ctx, null); return }
      throw IOException("device_widget: " + r.optString("reason"))
    }
    p(ctx).edit().putString("cache", (r.optJSONArray("next") ?: JSONArray()).toString()).apply()
    val now = System.currentTimeMillis()
    for (d in cached(ctx)) {
      if (d.due < now - HOUR) continue
      val s = STAGES.firstOrNull { now >= d.due - it.second } ?: continue
      notifyStage(ctx, d.id, s.first, d.label, d.ref, d.due)
    }
  }

  fun cached(ctx: Context): List<Deadline> {
    val arr = try { JSONArray(p(ctx).getString("cache", "[]")) } catch (_: Exception) { JSONArray() }
    val out = ArrayList<Deadline>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val due = parseIso(o.optString("due_at")) ?: continue
      out.add(Deadline(o.optString("id"), o.optString("label"), o.optString("ref"), due))
    }
    return out
  }

  // ── Deadline notifications ─────────────────────────────────────────────────────

  /** The deadline notifications now shown, the group summary left out. */
  fun shown(ctx: Context): List<StatusBarNotification> = try {
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
      .filter { it.notification.group == GROUP && it.id != SUMMARY }
  } catch (_: Exception) { emptyList() }

  /** Re-posts keep the title of the one shown (a stage's or the server's), else the label. */
  fun post(ctx: Context, d: Deadline, alert: Boolean, note: String? = null) {
    val title = shown(ctx).firstOrNull { it.id == nid(d.id) }?.notification?.extras?.getString("title")
    show(ctx, d, title ?: d.label, note, alert)
    regroup(ctx); Ticker.schedule(ctx)
  }

  // Posts only; callers regroup and re-plan the tick.
  private fun show(ctx: Context, d: Deadline, title: String, note: String?, alert: Boolean) {
    if (token(ctx) == null) return
    val ch = channel(ctx, "urgent", "", "") ?: return
    val tm = timeMode(ctx)
    val now = System.currentTimeMillis()
    val at = Fmt.time(d.due, tm, now) + (if (tm == "et") " ET" else "") +
      Fmt.beside(d.due, tm).let { if (it.isEmpty()) "" else " ($it)" }
    val left = Fmt.countdown(d.due, now) + if (d.due > now) " left" else " ago"
    val text = (if (d.ref.isBlank()) "" else d.ref + " · ") + at + " · " + left
    val nid = nid(d.id)
    val b = NotificationCompat.Builder(ctx, ch)
      .setSmallIcon(R.drawable.ic_w_info)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(if (note == null) text else "$text\n$note"))
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setGroup(GROUP)
      .setSilent(!alert)
      .setAutoCancel(true)
      .setContentIntent(open(ctx, if (d.ref.isBlank()) "" else "avertyn://case/" + Uri.encode(d.ref), nid))
      .addAction(0, "Dismiss", act(ctx, AlertActions.DISMISS, d, nid))
      .addAction(0, "Snooze 1 h", act(ctx, AlertActions.SNOOZE, d, nid + 1))
      .addExtras(Bundle().apply {
        putString("id", d.id); putString("label", d.label); putString("ref", d.ref); putLong("due", d.due)
        putString("title", title); putString("note", note)
      })
    NotificationManagerCompat.from(ctx).notify(nid, b.build())
  }

  // The extras are the ones AlertActions reads back into a Deadline.
  private fun act(ctx: Context, action: String, d: Deadline, rc: Int): PendingIntent =
    PendingIntent.getBroadcast(ctx, rc, Intent(ctx, AlertActions::class.java).setAction(action)
      .putExtra("id", d.id).putExtra("label", d.label).putExtra("ref", d.ref).putExtra("due", d.due),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  /** A summary while two or more deadline notifications are shown; none below that. */
  fun regroup(ctx: Context) {
    val s = shown(ctx)
    val nm = NotificationManagerCompat.from(ctx)
    if (s.size < 2) { nm.cancel(SUMMARY); return }
    val ch = channel(ctx, "urgent", "", "") ?: return
    val style = NotificationCompat.InboxStyle()
    s.forEach { style.addLine(it.notification.extras.getString("title")) }
    nm.notify(SUMMARY, NotificationCompat.Builder(ctx, ch)
      .setSmallIcon(R.drawable.ic_w_info)
      .setContentTitle("${s.size} deadlines")
      .setStyle(style)
      .setGroup(GROUP).setGroupSummary(true)
      .setSilent(true)
      .build())
  }

  /** Re-posts the shown ones quietly, with their own title and note, in the current time mode. */
  fun refreshShown(ctx: Context) {
    for (n in shown(ctx)) {
      val x = n.notification.extras
      val d = Deadline(x.getString("id") ?: continue, x.getString("label") ?: "", x.getString("ref") ?: "", x.getLong("due"))
      show(ctx, d, x.getString("title") ?: d.label, x.getString("note"), false)
    }
  }

  /** Posts a deadline's stage once; a stage already posted, by push or by run(), stays quiet. */
  @Synchronized
  fun notifyStage(ctx: Context, id: String, stage: String, label: String, ref: String, due: Long) {
    if (token(ctx) == null) return
    val fired = p(ctx).getStringSet("fired", null) ?: emptySet()
    if ("$id|$stage" in fired) return
    p(ctx).edit().putStringSet("fired", fired + "$id|$stage").apply()
    show(ctx, Deadline(id, label, ref, due), stageTitle(stage) + ": " + label, null, true)
    regroup(ctx); Ticker.schedule(ctx)
  }

  // "24h" -> "Due within 24 hours", "1h" -> "Due within 1 hour", "30m", "2d"; any other stage -> "Due now".
  private fun stageTitle(stage: String): String {
    val m = Regex("(\\d+)([mhd])").matchEntire(stage) ?: return "Due now"
    val n = m.groupValues[1].toInt()
    val unit = when (m.groupValues[2]) { "m" -> "minute"; "h" -> "hour"; else -> "day" }
    return "Due within $n $unit" + if (n == 1) "" else "s"
  }

  fun notifyReminder(ctx: Context, d: Deadline, stage: String, title: String) {
    show(ctx, d, title, null, true)
    regroup(ctx); Ticker.schedule(ctx)
  }

  // ── Notices ────────────────────────────────────────────────────────────────────

  /**
   * The channel of a hub (unknown -> "nsa"), or null when the hub is off. A push's own sound and
   * mode come first, the phone's settings otherwise.
   */
  private fun channel(ctx: Context, hub: String, sound: String, mode: String): String? {
    val h = if (Notify.HUBS.containsKey(hub)) hub else "nsa"
    val m = if (mode in setOf("sound", "silent", "off")) mode else Notify.mode(ctx, h)
    if (m == "off") return null
    return Notify.channel(ctx, h, sound.ifEmpty { null }, m == "silent")
  }

  // In Focus only the urgent hub sounds; the rest post without sound on their usual channel.
  private fun hushed(ctx: Context, hub: String) = hub != "urgent" && Notify.focus(ctx)

  // Opens MainActivity, on the link when there is one.
  private fun open(ctx: Context, url: String, rc: Int): PendingIntent {
    val i = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    if (url.isNotBlank()) i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
    return PendingIntent.getActivity(ctx, rc, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  // A notice's notification: title, text (big text too), target under the app name, tap opens open.
  private fun notice(ctx: Context, ch: String, nid: Int, title: String, text: String, target: String, open: String) =
    NotificationCompat.Builder(ctx, ch)
      .setSmallIcon(R.drawable.ic_w_info)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setSubText(target.ifBlank { null })
      .setAutoCancel(true)
      .setContentIntent(open(ctx, open, nid))

  // The extras AlertActions REPLY and DO read.
  private fun extras(i: Intent, nid: Int, hub: String, id: String, title: String, target: String, open: String) =
    i.putExtra("notice", id).putExtra("nid", nid).putExtra("ch", hub).putExtra("title", title)
      .putExtra("target", target).putExtra("open", open)

  private fun replyAction(ctx: Context, nid: Int, hub: String, id: String, title: String, target: String,
    open: String, label: String): NotificationCompat.Action {
    val i = extras(Intent(ctx, AlertActions::class.java).setAction(AlertActions.REPLY), nid, hub, id, title, target, open)
    // Mutable, so the system can add the typed text.
    val pi = PendingIntent.getBroadcast(ctx, nid, i, PendingIntent.FLAG_UPDATE_CURRENT or
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    return NotificationCompat.Action.Builder(0, "Reply", pi)
      .addRemoteInput(RemoteInput.Builder(AlertActions.KEY_REPLY).setLabel(label).build()).build()
  }

  private fun picture(url: String): Bitmap? = try {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 10_000; c.readTimeout = 10_000
    try { c.inputStream.use { BitmapFactory.decodeStream(it) } } finally { c.disconnect() }
  } catch (_: Exception) { null }

  fun notifyNews(ctx: Context, id: String, title: String, tag: String) {
    if (token(ctx) == null) return
    val ch = channel(ctx, "day", "", "") ?: return
    val nid = noticeNid("news:$id")
    NotificationManagerCompat.from(ctx).notify(nid,
      notice(ctx, ch, nid, title, "", tag, "").setSilent(hushed(ctx, "day")).build())
  }

  fun notifyMention(ctx: Context, id: String, ref: String, title: String, text: String, reply: String) {
    if (token(ctx) == null) return
    val ch = channel(ctx, "chat", "", "") ?: return
    val nid = noticeNid(id)
    val open = if (ref.isBlank()) "" else "avertyn://case/" + Uri.encode(ref)
    NotificationManagerCompat.from(ctx).notify(nid, notice(ctx, ch, nid, title, text, ref, open)
      .setSilent(hushed(ctx, "chat"))
      .addAction(replyAction(ctx, nid, "chat", id, title, ref, open, reply.ifEmpty { "Reply" }))
      .build())
  }

  /**
   * body is the line shown, text the longer one when expanded, img a picture (fetched on this
   * thread, left out when it fails), reply the label of the reply field (no reply when empty),
   * acts a JSON array of {key,label}, one button each (Android shows three).
   */
  fun notifyNotice(ctx: Context, id: String, ref: String, title: String, body: String, link: String, urgent: Boolean,
    reply: String, img: String, text: String, hub: String, sound: String, mode: String, acts: String) {
    if (token(ctx) == null) return
    val h = if (urgent) "urgent" else if (Notify.HUBS.containsKey(hub)) hub else "nsa"
    val ch = channel(ctx, h, sound, mode) ?: return
    val nid = noticeNid(id)
    val b = notice(ctx, ch, nid, title, body.ifEmpty { text }, ref, link).setSilent(hushed(ctx, h))
    if (text.isNotEmpty()) b.setStyle(NotificationCompat.BigTextStyle().bigText(text))
    if (img.isNotBlank()) picture(img)?.let {
      b.setLargeIcon(it).setStyle(NotificationCompat.BigPictureStyle().bigPicture(it).setSummaryText(body.ifEmpty { null }))
    }
    if (reply.isNotEmpty()) b.addAction(replyAction(ctx, nid, h, id, title, ref, link, reply))
    val arr = try { JSONArray(acts) } catch (_: Exception) { JSONArray() }
    for (k in 0 until arr.length()) {
      val a = arr.optJSONObject(k) ?: continue
      val key = a.optString("key")
      if (key.isEmpty()) continue
      val label = a.optString("label").ifEmpty { key }
      val i = extras(Intent(ctx, AlertActions::class.java).setAction(AlertActions.DO), nid, h, id, title, ref, link)
        .putExtra("key", key).putExtra("label", label).setData(Uri.fromParts("notice", id, key))
      // Its own data (notice and key) per button, or buttons would share a PendingIntent and its extras.
      b.addAction(0, label, PendingIntent.getBroadcast(ctx, nid, i,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }
    NotificationManagerCompat.from(ctx).notify(nid, b.build())
  }

  // The notice again, quietly, its line saying how the reply or action went; no buttons now.
  private fun repost(ctx: Context, nid: Int, hub: String, title: String, target: String, open: String, line: String) {
    val ch = channel(ctx, hub, "", "") ?: return
    NotificationManagerCompat.from(ctx).notify(nid, notice(ctx, ch, nid, title, line, target, open).setSilent(true).build())
  }

  fun replyFromNotification(ctx: Context, nid: Int, channel: String, noticeId: String, title: String, target: String,
    openArg: String, text: String) {
    if (text.isEmpty()) return
    val t = token(ctx)
    val ok = t != null && try {
      rpc("notice_reply", JSONObject().put("p_token", t).put("p_notice", noticeId).put("p_text", text)).optBoolean("ok")
    } catch (_: Exception) { false }
    repost(ctx, nid, channel, title, target, openArg,
      if (ok) "Reply sent: $text" else "Reply not sent. Open the app to try again.")
  }

  fun doFromNotification(ctx: Context, nid: Int, channel: String, noticeId: String, key: String, label: String,
    title: String, target: String, openArg: String) {
    val t = token(ctx)
    val ok = t != null && try {
      rpc("notice_action", JSONObject().put("p_token", t).put("p_notice", noticeId).put("p_key", key)).optBoolean("ok")
    } catch (_: Exception) { false }
    val what = label.ifEmpty { key }
    repost(ctx, nid, channel, title, target, openArg,
      if (ok) "Done: $what" else "“$what” didn’t go through. Open the app to try again.")
  }
}
