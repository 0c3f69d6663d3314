/*
 * Checks that after CrashReport.install an uncaught exception on a named thread is written to
 * crash.txt in filesDir, with a time line, the thread's name and the stack trace, and still
 * reaches the handler that was the default when install ran.
 */
package com.selmelia.crash

import android.app.Application
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// A plain Application: the app's own start (MainApplication) is not what is tested here.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashReportTest {
  @Test fun aThreadsCrashIsSavedThenHandedOn() {
    val app = RuntimeEnvironment.getApplication()
    val before = Thread.getDefaultUncaughtExceptionHandler()
    val handedOn = AtomicReference<Throwable>()
    // This handler is set before install so it is the one the crash must be passed on to; the
    // finally block puts the earlier default back.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.set(e) }
    try {
      CrashReport.install(app)
      Thread({ throw IllegalStateException("boom") }, "sync-7").apply { start(); join() }
      val s = File(app.filesDir, "crash.txt").readText()
      assertTrue(s, s.startsWith("time: 20") && "thread: sync-7" in s && "IllegalStateException: boom\n\tat " in s)
      assertEquals("boom", handedOn.get().message)
    } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
  }
}
