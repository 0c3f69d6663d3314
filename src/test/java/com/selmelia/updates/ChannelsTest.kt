/*
 * Builds the update channel through Updater.notifyAvailable, changes it as a user might, and reads
 * it back through the updater module. The issues array from status names what keeps the notice
 * from being loud, Channels.silent gives a boolean, and fingerprint lists enabled, importance,
 * sound, vibration and lock-screen visibility.
 */
package com.selmelia.updates

import android.app.Notification
import android.app.NotificationManager
import android.app.NotificationManager.*
import android.provider.Settings
import com.selmelia.Host
import com.selmelia.files.map
import com.selmelia.push.Push
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val nm = ctx.getSystemService(NotificationManager::class.java)!!
  private val id = Updater.CHANNEL
  private val upd = Host.module<UpdaterModule>("AvertynUpdater")
  private fun status() = map { upd.status(it) }
  private fun said() = "${status().getArray("issues")!!.toArrayList()} ${Channels.silent(ctx, id)} ${status().getString("fingerprint")}"

  /** The loud channel as the update notice makes it; then the user's changes, read back. */
  @Test fun channels() {
    Updater.notifyAvailable(ctx, JSONObject())
    // When freshly made, the channel has importance 4 (high), sound, vibration and visibility 0,
    // with no issues.
    assertEquals("[] false on=true;imp=4;snd=true;vib=true;lock=0", said())
    val ch = nm.getNotificationChannel(id)
    ch.importance = IMPORTANCE_LOW; ch.enableVibration(false); ch.lockscreenVisibility = Notification.VISIBILITY_SECRET
    // Importance 2 (low) adds silent and banner, visibility -1 (secret) adds lock, and turning
    // vibration off adds vibrate, while the sound stays set.
    assertEquals("[silent, banner, lock, vibrate] true on=true;imp=2;snd=true;vib=false;lock=-1", said())
    ch.importance = IMPORTANCE_HIGH; ch.setSound(null, null)
    // Back at high importance banner goes away, but silent stays because the sound is now gone.
    assertEquals("[silent, lock, vibrate] true on=true;imp=4;snd=false;vib=false;lock=-1", said())
    ch.importance = IMPORTANCE_NONE
    // Importance 0 (none) is reported only as off.
    assertEquals("[off] true on=true;imp=0;snd=false;vib=false;lock=-1", said())
    shadowOf(nm).setNotificationsEnabled(false)
    // Turning notifications off for the app changes only on= and leaves the issues at off.
    assertEquals("[off] true on=false;imp=0;snd=false;vib=false;lock=-1", said())
    upd.openChannelSettings(id)
    // Settings opens on this channel's id.
    assertEquals(id, shadowOf(ctx).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
  }

  /** No Firebase configuration here: push is unavailable and init does nothing. */
  @Test fun push() {
    assertFalse(Push.available(ctx))
    Push.init(ctx)
    assertFalse(Push.subscribed(ctx) || status().getBoolean("subscribed"))
  }
}
