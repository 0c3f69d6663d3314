package com.selmelia.crash

import android.app.Application
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Keeps the last crash in files/crash.txt (time, thread, stack trace) for a later look, then lets
 * the handler that was there before (the system's, which ends the process) do its part.
 */
object CrashReport {
  fun install(app: Application) {
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      // Writing must not stop the hand-on: a failure here is dropped.
      try {
        val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        File(app.filesDir, "crash.txt").writeText("time: $time\nthread: ${t.name}\n\n$sw")
      } catch (_: Throwable) {}
      prev?.uncaughtException(t, e)
    }
  }
}
