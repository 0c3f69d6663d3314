/*
 * Keeps the notification settings as one JSON string in SharedPreferences and reads each hub's
 * mode and sound from it, falling back to defaults on missing or unknown values. channel turns a
 * hub and a sound into a channel id. On Android O and later it creates that channel once and
 * deletes the hub's other channels. ensureChannels runs channel for every hub not set to off. play
 * loads short chimes into a lazily built SoundPool and queues the request until loading completes,
 * ringStart and ringStop own a single MediaPlayer, and tellApp forwards a string map to JS.
 */
package com.selmelia.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import com.selmelia.links.Links
import com.facebook.react.bridge.Arguments
import org.json.JSONObject
import java.io.IOException

/*
 * NATIVE NOTIFICATION MIND.
 *
 * The one place that knows the seven hubs, their channels, the sound
 * library and the SoundPool. JS chooses and tells (via NotifyModule);
 * these channels actually play.
 *
 * Channels are named by hub + sound:  nfy_<hub>_<sound>  ("_silent" for
 * a silent mode). Android freezes a channel once it exists, so changing
 * a hub's sound mints a new channel and removes the stale one of that
 * hub.
 */
object Notify {
  private const val PREFS = "avertyn_notify"

  val HUBS = linkedMapOf(
    "urgent" to arrayOf("CMS deadlines (urgent)", "A CMS deadline due today or tomorrow. Sounds in Focus and in quiet hours.", "warm_urgent"),
    "nsa"    to arrayOf("NSA cases",       "A case given to you, moved a step, a document added, its amount at risk changed.", "warm_nsa"),
    "bill"   to arrayOf("Balance Bills",   "A bill you own changed: an amount, its status, a document added.", "warm_bill"),
    "mail"   to arrayOf("Email",           "An email on a conversation that is yours.", "warm_mail"),
    "chat"   to arrayOf("Chat",            "Someone mentions you or writes to you.", "warm_chat"),
    "agr"    to arrayOf("Agreements",      "The provider counters, agrees or declines; an agreement you work on is signed or paid.", "warm_agr"),
    "day"    to arrayOf("Your day and the workspace", "Your shift and the clock, approvals, training, setup, the playbook and support.", "warm_day"),
  )

  /**
   * Each of the seven hubs gets three names, so 21 are valid, such as "crisp_mail"; play and
   * channel ignore any other name.
   */
  private val SOUNDS: Set<String> =
    HUBS.keys.flatMap { k -> listOf("warm_$k", "crisp_$k", "bell_$k") }.toSet()

  // --- prefs as written by Settings: { hubs:{h:{mode,sound}}, focus:bool }
  fun savePrefs(ctx: Context, json: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("prefs", json).apply()
  }
  private fun prefs(ctx: Context): JSONObject = try {
    // A missing key yields "{}" and bad JSON is caught, so callers always get an object and use
    // their defaults.
    JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("prefs", "{}") ?: "{}")
  } catch (_: Exception) { JSONObject() }

  /**
   * A missing hub, or any mode other than sound, silent or off, reads as "sound".
   */
  fun mode(ctx: Context, hub: String): String =
    (prefs(ctx).optJSONObject("hubs")?.optJSONObject(hub)?.optString("mode", "") ?: "")
      .let { if (it in setOf("sound", "silent", "off")) it else "sound" }

  /**
   * An unknown sound falls back to the hub's third entry, so "bill" gives "warm_bill"; a hub not
   * in HUBS gives "warm_nsa".
   */
  fun sound(ctx: Context, hub: String): String =
    (prefs(ctx).optJSONObject("hubs")?.optJSONObject(hub)?.optString("sound", "") ?: "")
      .let { if (it in SOUNDS) it else HUBS[hub]?.get(2) ?: "warm_nsa" }

  fun focus(ctx: Context): Boolean = prefs(ctx).optBoolean("focus", false)
  /**
   * Defaults to 0.8, and a stored 1.5 is clamped to 1.0.
   */
  fun volume(ctx: Context): Float = (prefs(ctx).optDouble("volume", 0.8).toFloat()).coerceIn(0f, 1f)

  // --- channels ---
  fun channel(ctx: Context, hubIn: String, soundIn: String?, silent: Boolean): String {
    // Unknown hubs are filed under "nsa", so HUBS[hub]!! below cannot fail.
    val hub = if (HUBS.containsKey(hubIn)) hubIn else "nsa"
    // A null or invalid soundIn falls back to the stored sound; chat with "bell_chat", not silent,
    // gives "nfy_chat_bell_chat".
    val sound = if (soundIn in SOUNDS) soundIn!! else sound(ctx, hub)
    val id = "nfy_${hub}_${if (silent) "silent" else sound}"
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is returned untouched, so a changed sound only takes effect through a
    // new id.
    if (nm.getNotificationChannel(id) != null) return id
    // remove stale channels of this hub (a frozen old sound)
    try { nm.notificationChannels.filter { it.id.startsWith("nfy_${hub}_") && it.id != id }
      .forEach { nm.deleteNotificationChannel(it.id) } } catch (_: Exception) {}
    val meta = HUBS[hub]!!
    // Silent channels are created at low importance with no sound and no vibration; all others are
    // high importance with the raw resource as their sound.
    val ch = NotificationChannel(id, meta[0],
      if (silent) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH)
    ch.description = meta[1]
    if (silent) ch.setSound(null, null)
    else ch.setSound(android.net.Uri.parse("android.resource://${ctx.packageName}/raw/$sound"),
      android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
    ch.enableVibration(!silent)
    if (hub == "urgent") ch.setBypassDnd(true)
    nm.createNotificationChannel(ch)
    return id
  }

  fun ensureChannels(ctx: Context) {
    for (hub in HUBS.keys) {
      val m = mode(ctx, hub)
      if (m == "off") continue
      // Because channel deletes the hub's other channels, switching to silent or changing the
      // sound leaves one channel for that hub.
      channel(ctx, hub, sound(ctx, hub), m == "silent")
    }
  }

  // --- sound library: short chimes, played once through SoundPool ---
  private var pool: SoundPool? = null
  /**
   * ids maps sound names to sample ids, ready holds samples that loaded, and waiting holds the
   * volume requested before a load finished; this object's lock guards all three.
   */
  private val ids = HashMap<String, Int>()
  private val ready = HashSet<Int>()
  private val waiting = HashMap<Int, Float>()

  @Synchronized
  fun play(ctx: Context, name: String, volume: Float) {
    if (name !in SOUNDS) return
    val p = pool ?: SoundPool.Builder().setMaxStreams(2)
      .setAudioAttributes(android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
      .build().also { np ->
        np.setOnLoadCompleteListener { s, sid, status ->
          synchronized(this) {
            // Status 0 means the load succeeded. Repeated requests before then overwrite one
            // another, so the sample plays once, at the latest volume.
            if (status == 0) { ready.add(sid); waiting.remove(sid)?.let { v -> s.play(sid, v, v, 1, 0, 1f) } }
          }
        }
        pool = np
      }
    val vol = volume.coerceIn(0f, 1f)
    val sid = ids.getOrPut(name) {
      val res = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
      // Returns from play without caching, so a later call looks the name up again.
      if (res == 0) return
      p.load(ctx, res, 1)
    }
    if (sid in ready) p.play(sid, vol, vol, 1, 0, 1f) else waiting[sid] = vol
  }

  // --- ring voices: long files through MediaPlayer (ringtone stream) ---
  private var ringer: MediaPlayer? = null

  @Synchronized
  @Throws(IOException::class)
  fun ringStart(ctx: Context, name: String, loop: Boolean) {
    // Stopping first keeps at most one ring voice playing.
    ringStop()
    // Accepts only "ring_" followed by lowercase letters, so "ring_2" is ignored.
    if (!name.matches(Regex("ring_[a-z]+"))) return
    val res = ctx.resources.getIdentifier(name, "raw", ctx.packageName)
    if (res == 0) return
    val mp = MediaPlayer()
    mp.setAudioAttributes(android.media.AudioAttributes.Builder()
      .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
    ctx.resources.openRawResourceFd(res).use { d ->
      mp.setDataSource(d.fileDescriptor, d.startOffset, d.length)
    }
    mp.isLooping = loop
    // The identity check keeps a completion from a replaced player from releasing the current one;
    // a looping player does not complete.
    mp.setOnCompletionListener { player -> synchronized(this) {
      if (ringer === player) { player.release(); ringer = null } } }
    // prepare can throw IOException to the caller; ringer is set only once start has returned.
    mp.prepare()
    mp.start()
    ringer = mp
  }

  @Synchronized
  fun ringStop() {
    // A stop failure is ignored, so release still runs.
    ringer?.let { try { it.stop() } catch (_: Exception) {} ; it.release() }
    ringer = null
  }

  // Emits a notice to JS as an "avertynNotice" event; false when no React context is there
  fun tellApp(data: Map<String, String?>): Boolean {
    val rc = Links.ctx ?: return false
    return try {
      val map = Arguments.createMap()
      // Each value goes in as a string, null included.
      for ((k, v) in data) map.putString(k, v)
      rc.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("avertynNotice", map)
      // Any failure while emitting returns false instead of throwing.
      true
    } catch (_: Exception) { false }
  }
}
