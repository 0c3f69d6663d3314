/*
 * Covers the scan module's attachment picking with its 25 MB cap, reading text by URI, asking the
 * status bar to add the scan tile, and the tile opening the camera link. The doc, picked, map and
 * call helpers from the files tests supply content and the picker's answers. sysui builds a
 * dynamic proxy for a binder interface, so the test stands in for the system UI and sees which
 * methods are called with what.
 */
package com.selmelia.scan

import android.app.*
import android.content.*
import android.os.*
import android.service.quicksettings.*
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.selmelia.*
import com.selmelia.files.*
import com.android.internal.statusbar.*
import java.lang.reflect.Proxy
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class ScanTileTest {
  private val scan = Host.module<ScanModule>("AvertynScan")
  private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * q can add a size query, which the Docs provider reports in place of the real length.
   */
  private fun attach(name: String, b: ByteArray, q: String = "") = picked(act, Intent().setData(doc(name, b, q))) { scan.pickAttachment(it) }

  @Before fun up() = Host.rc.onHostResume(act)

  @Test fun pickAttachment() {
    val b = ByteArray(5000) { it.toByte() }
    // The whole file comes back as NO_WRAP base64 alongside its name, type and size (5000.0).
    assertEquals(mapOf("name" to "n.pdf", "mime" to "application/pdf", "size" to 5000.0, "base64" to Base64.encodeToString(b, Base64.NO_WRAP)),
      (attach("n.pdf", b).value as ReadableMap).toHashMap())
  }

  @Test fun attachmentCapAndCancel() {
    // 26,214,401 is one byte over 25 × 1,048,576. The reported size alone rejects the pick, though
    // the file holds 9 bytes.
    assertEquals("big is larger than 25 MB.", attach("big", ByteArray(9), "?size=26214401").message)
    // With an unreadable size the provider reports none, and reading the 26,214,401 bytes still
    // hits the same limit.
    assertEquals("raw is larger than 25 MB.", attach("raw", ByteArray(26_214_401), "?size=x").message)
    picked(act, null) { scan.pickAttachment(it) }.run { assertNull(value); assertFalse(rejected) }
  }

  @Test fun readUriTextOrUnknown() {
    val t = map { scan.readUri("${doc("a.txt", "héllo".toByteArray())}", "text/plain", it) }
    // The UTF-8 text comes back whole and counts as one page.
    assertEquals("héllo 1", "${t.getString("text")} ${t.getInt("pages")}")
    // An unknown type such as zip resolves null rather than rejecting.
    call { scan.readUri("${doc("a.zip", ByteArray(9))}", "application/zip", it) }.run { assertNull(value); assertFalse(rejected) }
  }

  /** System UI's end of a binder interface: f(method, args) answers. */
  private inline fun <reified T> sysui(crossinline f: (String, Array<Any?>) -> Unit) =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> f(m.name, a); null } as T

  @Test fun addTile() {
    val asked = arrayOfNulls<Any>(5)
    // The fake status bar copies requestAddTile's five arguments into asked: the tile's component
    // is first and the result callback fifth.
    ShadowServiceManager.addBinderService("statusbar", IStatusBarService::class.java, sysui<IStatusBarService> { n, a -> if (n == "requestAddTile") a.copyInto(asked) })
    val r = Rec(); scan.addTile(r)
    assertEquals(ScanTileService::class.java.name, (asked[0] as ComponentName).className)
    (asked[4] as IAddTileResultCallback).onTileRequest(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) // the user's answer
    assertEquals("added", r.await())
  }

  /** The status bar binds the tile, the user taps it, the status bar starts what it hands back. */
  @Test fun tileOpensCamera() {
    // IQSService.startActivity is answered by sending the PendingIntent the tile passes as its
    // second argument.
    val qs = Binder().apply { attachInterface(sysui<IQSService> { n, a -> if (n == "startActivity") (a[1] as PendingIntent).send() },
      "android.service.quicksettings.IQSService") }
    val svc = Robolectric.buildService(ScanTileService::class.java).create().get()
    // Binding with the tile action and the service and token extras gives the click a status bar
    // to call back.
    IQSTileService.Stub.asInterface(svc.onBind(Intent(TileService.ACTION_QS_TILE)
      .putExtra(TileService.EXTRA_SERVICE, qs).putExtra(TileService.EXTRA_TOKEN, Binder()))).onClick(null)
    // Idling the main looper lets the click's work run, so the activity is started before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle()
    val go = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // The tap opens MainActivity on the scan/camera link.
    assertEquals("avertyn://scan/camera .MainActivity", "${go.dataString} ${go.component!!.shortClassName}")
  }
}
