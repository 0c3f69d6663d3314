/*
 * Drives MainActivity through Robolectric under PhoneRunner to check three things: what app start
 * sets up, how shared files reach the scan and files modules, and how deep links reach Links.
 * launch pins each intent's component to MainActivity, so bare ACTION_SEND and ACTION_VIEW intents
 * start it. Results are read back through Host's modules with Rec promises, or through Links.take.
 * Each shared or linked item is expected to be claimed once: a second read gives null or an empty
 * array.
 */
package com.selmelia

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.work.WorkManager
import com.facebook.react.bridge.ReadableArray
import com.selmelia.alerts.AlertWorker
import com.selmelia.links.Links
import com.selmelia.updates.UpdateWorker
import host.PhoneRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Jobs 1-3: the app's start, files shared into it, deep links. */
@RunWith(PhoneRunner::class)
class AppStartTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private fun launch(i: Intent) =
    Robolectric.buildActivity(MainActivity::class.java, i.setClassName(app, MainActivity::class.java.name)).setup()

  @Test fun startSchedulesWorkAndOpensASecureWindow() {
    // The default uncaught-exception handler already comes from the com.selmelia.crash package
    // before any activity exists, so it is set during application start.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("com.selmelia.crash"))
    val wm = WorkManager.getInstance(app)
    for (w in listOf(UpdateWorker::class.java, AlertWorker::class.java))
      // There is exactly one WorkInfo per tag, so start schedules each worker once and tags it
      // with its class name.
      assertEquals(w.simpleName, 1, wm.getWorkInfosByTag(w.name).get().size)
    val a = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
    // A nonzero AND with FLAG_SECURE means the window blocks capture from the first launch.
    assertNotEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
  }

  @Test fun sharedFilesAreRoutedToScanAndClaimedOnce() {
    val pdf = Uri.parse("file:///sdcard/notice.pdf")
    val one = launch(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf)).get()
    assertEquals("avertyn://scan/shared", one.intent.dataString)
    val scan = Host.module<com.selmelia.scan.ScanModule>("AvertynScan")
    // The first read claims the shared PDF; the second resolves null.
    Rec().also { scan.readShared(it) }.await()
    assertNull(Rec().also { scan.readShared(it) }.await())

    val many = arrayListOf(pdf, Uri.parse("file:///sdcard/b.png"))
    val two = launch(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many)).get()
    assertEquals("avertyn://scan/many", two.intent.dataString)
    val files = Host.module<com.selmelia.files.FilesModule>("AvertynFiles")
    // Both streams of ACTION_SEND_MULTIPLE come back once, then the list is empty.
    assertEquals(2, (Rec().also { files.shared(it) }.await() as ReadableArray).size())
    assertEquals(0, (Rec().also { files.shared(it) }.await() as ReadableArray).size())
  }

  @Test fun deepLinkIsHeldAndAnnouncedOnLaunchAndOnNewIntent() {
    val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("avertyn://case/A-1")))
    // The launch link is held until taken, and take empties it.
    assertEquals("avertyn://case/A-1", Links.take())
    assertNull(Links.take())
    c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("avertyn://inbox")))
    // newIntent replaces the activity's intent as well as handing the link to Links.
    assertEquals("avertyn://inbox", c.get().intent.dataString)
    assertEquals("avertyn://inbox", Links.take())
    // A link for another scheme is not taken.
    c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")))
    assertNull(Links.take())
  }
}
