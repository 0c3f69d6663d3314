/*
 * Opens MainActivity with a case link and reads the links module back: take hands the link out
 * once, note records a step, and diag reports the last link, the noted step and a positive time
 * for that step.
 */
package com.selmelia.links

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReadableMap
import com.selmelia.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** AvertynLinks as JS reads it after a link opened the app. */
@RunWith(RobolectricTestRunner::class)
class LinksModuleTest {
  @Test fun takeNoteDiag() {
    val links = Host.module<LinksModule>("AvertynLinks")
    fun view(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse("avertyn://case/$u"))
    fun take() = Rec().also { links.take(it) }.await()
    fun diag() = (Rec().also { links.diag(it) }.await() as ReadableMap).run { listOf(getString("got"), getString("did"), getDouble("didAt") > 0) }
    val c = Robolectric.buildActivity(MainActivity::class.java, view("7")).setup()
    // The second take gives null because the link is handed out only once.
    assertEquals(listOf("avertyn://case/7", null), listOf(take(), take()))
    links.note("router")
    assertEquals(listOf("avertyn://case/7", "router", true), diag())
    c.newIntent(view("8"))                                    // a new link forgets the old step
    assertEquals(listOf("avertyn://case/8", null, false), diag())
  }
}
