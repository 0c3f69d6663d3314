package com.selmelia.alerts

// SKELETON: signatures only, to be written for real (issue 3).
object Fmt {
  fun clock(ms: Long, mode: String): String = TODO()
  fun time(due: Long, mode: String, now: Long): String = TODO()
  fun beside(due: Long, mode: String, abbrev: Boolean = false): String = TODO()
  fun countdown(due: Long, now: Long): String = TODO()
}
