/*
 * Plays chimes through the notify module's static SoundPool and checks the notification channels
 * setPrefs builds for each hub, whose ids read nfy_<hub>_<sound or mode>.
 */
package com.selmelia.notify

import android.app.NotificationManager
import android.media.SoundPool
import com.selmelia.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** AvertynNotify: chimes and the hubs' channels. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
  private val n = Host.module<NotifyModule>("AvertynNotify")
  private fun ok(f: (Rec) -> Unit) = assertEquals(true, Rec().also(f).await())

  @Test fun chimes() {
    ok { n.play("bell_chat", 0.5, it) }
    // The pool is a private static field, so reflection reads it with get(null).
    val pool = shadowOf(Notify::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool)
    assertFalse(pool.wasResourcePlayed(R.raw.bell_chat))
    pool.notifyResourceLoaded(R.raw.bell_chat, true)          // the asked chime sounds once loaded
    ok { n.play("bell_chat", 0.5, it) }
    // An unknown chime name still resolves true but plays nothing, which leaves exactly two
    // bell_chat playbacks.
    ok { n.play("nope", 0.5, it) }
    assertEquals(2, pool.getResourcePlaybacks(R.raw.bell_chat).size)
  }

  @Test fun hubChannels() {
    val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    fun set(chat: String) = ok { n.setPrefs("""{"hubs":{"chat":{"sound":"$chat"},"mail":{"mode":"silent"},"day":{"mode":"off"},"bill":{"sound":"zzz"},"ghost":{}}}""", it) }
    fun ids() = nm.notificationChannels.map { it.id }.sorted()
    set("bell_chat")
    // Hubs missing from the JSON, and bill with its unknown sound zzz, get warm_<hub>. Mail's
    // silent mode gives nfy_mail_silent without a sound, and day (off) and the empty ghost get no
    // channel at all.
    assertEquals("agr_warm_agr bill_warm_bill chat_bell_chat mail_silent nsa_warm_nsa urgent_warm_urgent".split(" ").map { "nfy_$it" }, ids())
    assertNull(nm.getNotificationChannel("nfy_mail_silent").sound)
    set("crisp_chat")                                         // a new sound, a new channel
    assertEquals(listOf("nfy_chat_crisp_chat"), ids().filter { it.startsWith("nfy_chat") })
  }
}
