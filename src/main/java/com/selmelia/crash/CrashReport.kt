package com.selmelia.crash

import android.app.Application

// SKELETON: to be written for real (issue 4).
object CrashReport {
  fun install(app: Application) { TODO() }
}
