package com.selmelia.alerts

import android.content.Context

// SKELETON: signatures only, to be written for real (issue 3).
object Ticker {
  fun schedule(ctx: Context) { TODO() }
}
