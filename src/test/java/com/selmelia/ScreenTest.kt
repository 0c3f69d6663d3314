/*
 * Runs MainActivity under Robolectric with native graphics to check what LockModule and
 * UpdaterModule change on screen: capture windows, edge insets around a cutout, the rotation
 * cover, sensor orientation, theme colours and the cleanup on leaving. start sets up the activity,
 * drains the main looper and resumes Host's React context with this activity, so module calls find
 * it as the current activity. ask wraps a module call in a Rec and returns its settled value. Time
 * passes only through idle, which advances the paused main looper's clock.
 */
package com.selmelia

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE as LAND
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED as FREE
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.provider.Settings.System.ACCELEROMETER_ROTATION as AUTO
import android.provider.Settings.System.putInt
import android.view.*
import androidx.core.graphics.Insets
import androidx.core.view.*
import androidx.core.view.WindowInsetsCompat.Type
import com.facebook.react.bridge.ReadableMap
import com.selmelia.lock.LockModule
import com.selmelia.updates.SelfInstall
import com.selmelia.updates.UpdaterModule
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.setQualifiers
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** MainActivity run as the phone runs it (jobs 4-9). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
  private val c = Robolectric.buildActivity(MainActivity::class.java)
  private val a get() = c.get()
  private val v get() = a.findViewById<ViewGroup>(android.R.id.content)!!
  /**
   * The module is fetched first, because Host.module builds a new context; resuming Host.rc
   * afterwards resumes the context that module holds.
   */
  private fun start() = c.setup().let { idle(0); Host.module<LockModule>("AvertynLock").also { Host.rc.onHostResume(a) } }
  private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)
  private fun <T> ask(f: (Rec) -> Unit) = Rec().also(f).await() as T
  private val secure get() = a.window.attributes.flags and 8192 != 0 // FLAG_SECURE
  /**
   * Takes x,y pairs and samples a bitmap of only the content view's background drawable, drawn at
   * the view's size, so child views never affect the colours.
   */
  private fun px(vararg xy: Int) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).let { b ->
    v.background.apply { setBounds(0, 0, v.width, v.height) }.draw(Canvas(b)); xy.toList().chunked(2).map { b.getPixel(it[0], it[1]) } }

  @Test fun capture() {
    val lock = start()
    ask<Double> { lock.allowCapture(1, it) }
    // A request for 99 minutes resolves with a deadline near now plus 1,800,000 ms, a 30-minute
    // cap; the 5,000 ms tolerance covers test run time.
    val until: Double = ask { lock.allowCapture(99, it) }  // clamped
    assertEquals(System.currentTimeMillis() + 1_800_000.0, until, 5_000.0)
    assertEquals(until, ask { lock.captureStatus(it) }, 0.0)
    idle(61_000)  // the 1-minute timer is superseded
    assertFalse(secure)
    // Once the cap runs out the window is secure again and the status reads 0.
    idle(1_800_000)
    assertTrue(secure); assertEquals(0.0, ask { lock.captureStatus(it) }, 0.0)
    ask<Double> { lock.allowCapture(3, it) }
    // allowCapture(0) after a grant resolves 0 and leaves the window secure, so it ends the grant.
    assertEquals(0.0, ask { lock.allowCapture(0, it) }, 0.0); assertTrue(secure)
  }

  @Test fun edgeLayout() {
    // The landscape qualifier is set before start, so the activity is created in landscape.
    setQualifiers("+land")
    val lock = start()
    lock.startCover(false)
    val w = v.rootView.width
    // System bars give 24 at the top. The cutout's safe insets are 40 left and 30 right, with one
    // rect on each side edge.
    fun insets() = ViewCompat.dispatchApplyWindowInsets(v, WindowInsetsCompat.Builder().setInsets(Type.systemBars(), Insets.of(0, 24, 0, 0))
      .setDisplayCutout(DisplayCutoutCompat(Rect(40, 0, 30, 0), listOf(Rect(0, 100, 40, 160), Rect(w - 30, 90, w, 150)))).build())
    insets()
    assertEquals(listOf(26, 24, 16, 0), v.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    val hole = ask<ReadableMap> { lock.edgeHole(it) }
    // edgeHole reports reach, clear, top and bottom as doubles.
    assertEquals(listOf(40.0, 26.0, 76.0, 136.0), "reach clear top bottom".split(" ").map(hole::getDouble))
    val paper = ThemePrefs.paper(a); val card = ThemePrefs.card(a)
    // At x=10, inside the left padding level with the hole, the background is card; at x=60 it is
    // paper.
    assertEquals(listOf(card, paper), px(10, 100, 60, 100))
    lock.edgeRail(120.0); insets()  // the rail sits over the hole
    // The extra 0 checks that with the rail set, the left padding goes to zero.
    assertEquals(listOf(card, ThemePrefs.divider(a), paper, 0), px(60, 10, 119, 10, 10, 100) + v.paddingLeft)
    lock.edgeTile(8.0)
    // With edgeTile(8) the far-left strip paints black, while the inner area stays paper.
    assertEquals(listOf(Color.BLACK, paper), px(5, 200, 60, 100))
    lock.startCover(true)
    // startCover(true) paints black even at x=60.
    assertEquals(listOf(Color.BLACK), px(60, 100))
  }

  @Test fun rotationCover() {
    val lock = start()
    // The cover is found as the single decor child with elevation 10000.
    fun cover() = (a.window.decorView as ViewGroup).children.singleOrNull { it.elevation == 10000f }
    fun turn(q: String) { setQualifiers(q); c.configurationChange(); idle(0) }
    turn("+land")
    assertEquals(ThemePrefs.paper(a), (cover()!!.background as ColorDrawable).color)
    // A false report keeps the cover up; only true removes it.
    lock.rotationDoneFor(false); idle(1000)
    assertNotNull(cover())
    lock.rotationDoneFor(true); idle(1000)
    assertNull(cover())
    turn("+port")
    // With no done report after turning back, the cover is still up at 1.5 s and gone by 3 s.
    idle(1500); assertNotNull(cover())
    idle(1500); assertNull(cover())
  }

  @Test fun sensorOrientation() {
    start()
    // orient is private, so it is read by reflection to feed angles directly.
    val o = MainActivity::class.java.getDeclaredField("orient").apply { isAccessible = true }.get(a) as OrientationEventListener
    fun at(vararg deg: Int) = deg.forEach { o.onOrientationChanged(it); idle(60) }
    putInt(a.contentResolver, AUTO, 1)
    at(270, 200, 265, 270)  // 200 restarts the hold
    assertEquals(FREE, a.requestedOrientation)
    // After the reset at 200, 265 and 270 (120 ms) are not enough; the third near-landscape
    // reading locks landscape.
    at(280)
    assertEquals(LAND, a.requestedOrientation)
    // With auto-rotate off, a reading returns the activity to unspecified orientation.
    putInt(a.contentResolver, AUTO, 0); at(0)
    assertEquals(FREE, a.requestedOrientation)
  }

  @Test fun theme() {
    c.setup(); idle(0)
    // Both modules come from one Host.modules call, so they share the resumed context.
    val m = Host.modules(); Host.rc.onHostResume(a)
    val lock = m["AvertynLock"] as LockModule; val upd = m["AvertynUpdater"] as UpdaterModule
    upd.setTheme("dark")  // as JS sets it
    lock.startCover(false); lock.edgeTile(0.0); lock.bottomCard(true)
    ViewCompat.dispatchApplyWindowInsets(v, WindowInsetsCompat.Builder().setInsets(Type.systemBars(), Insets.of(0, 24, 0, 48))
      .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 48)).build())
    assertEquals(48.0, ask { lock.navSpace(it) }, 0.0)
    fun look() = px(10, 100, 10, v.height - 10) + WindowInsetsControllerCompat(a.window, a.window.decorView).isAppearanceLightNavigationBars
    // In dark mode, top and bottom sample the dark paper and card colours, and navigation icons
    // are not the light-appearance kind.
    assertEquals(listOf(0xFF1F1F22.toInt(), 0xFF27272A.toInt(), false), look())
    // Colours are passed as Doubles, as JS numbers arrive; dark=false turns light-appearance
    // navigation icons on.
    upd.setColors(false, 0xFF102030.toDouble(), 0xFF405060.toDouble(), 0.0)
    assertEquals(listOf(0xFF102030.toInt(), 0xFF405060.toInt(), true), look())
  }

  @Test fun leaving() {
    start()
    val doc = File(a.cacheDir, "docs/x.pdf")
    fun keep() = doc.apply { parentFile!!.mkdirs(); writeText("%PDF") }
    val sp = a.getSharedPreferences("avertyn_selfinstall", 0)
    // A queued APK path and an update JSON with versionCode 7 are seeded into the self-install
    // preferences.
    sp.edit().putString("path", File(a.cacheDir, "u.apk").apply { writeText("apk") }.path).putString("u", """{"versionCode":7}""").commit()
    keep(); SelfInstall.externalOpened()  // another app has it
    c.pause().stop()
    // While another app has the file open, stopping keeps both the document and the queued path.
    assertTrue(doc.exists() && sp.contains("path"))
    c.restart().resume()
    // Coming back to the app removes the cached document.
    assertFalse(doc.exists())
    keep(); c.pause().stop()
    assertFalse(doc.exists())
    // Clearing the path happens off the main thread, so it is polled for up to 5 s before the
    // committed version code is read.
    repeat(100) { if (sp.contains("path")) Thread.sleep(50) }
    assertEquals(7L, sp.getLong("committedVc", 0))
  }
}
