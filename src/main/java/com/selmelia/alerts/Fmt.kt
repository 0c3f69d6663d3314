package com.selmelia.alerts

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Times as the widget and the notifications print them. "et" is America/New_York, "local" the
 * phone's own zone. java.util rather than java.time, which needs API 26 (minSdk is 24).
 */
object Fmt {
  private const val DAY = 24 * 3600 * 1000L
  private val ET: TimeZone = TimeZone.getTimeZone("America/New_York")

  private fun zone(mode: String): TimeZone = if (mode == "local") TimeZone.getDefault() else ET

  private fun fmt(pattern: String, z: TimeZone) =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = z }

  // The calendar day of ms in zone z, counted from the epoch.
  private fun day(ms: Long, z: TimeZone): Long = Math.floorDiv(ms + z.getOffset(ms), DAY)

  /** The time of day, e.g. "3:05 PM". No zone suffix; callers add " ET" where they want it. */
  fun clock(ms: Long, mode: String): String = fmt("h:mm a", zone(mode)).format(Date(ms))

  /** "Today 3:05 PM", "Tomorrow 9:00 AM", "Fri 5:00 PM" within the coming week, else "Mar 4 5:00 PM". */
  fun time(due: Long, mode: String, now: Long): String {
    val z = zone(mode)
    val days = day(due, z) - day(now, z)
    val d = when {
      days == 0L -> "Today"
      days == 1L -> "Tomorrow"
      days in 2..6 -> fmt("EEE", z).format(Date(due))
      else -> fmt("MMM d", z).format(Date(due))
    }
    return d + " " + clock(due, mode)
  }

  /**
   * The same moment in the other zone, e.g. "2:05 PM your time" beside an ET time, or "3:05 PM
   * ET" beside a local one; "" when both zones read the same then. abbrev writes the phone's
   * zone by its short name ("2:05 PM CST").
   */
  fun beside(due: Long, mode: String, abbrev: Boolean = false): String {
    val local = mode == "local"
    val other = if (local) ET else TimeZone.getDefault()
    if (zone(mode).getOffset(due) == other.getOffset(due)) return ""
    val c = fmt("h:mm a", other).format(Date(due))
    return when {
      local -> "$c ET"
      abbrev -> c + " " + other.getDisplayName(other.inDaylightTime(Date(due)), TimeZone.SHORT, Locale.US)
      else -> "$c your time"
    }
  }

  /** The distance between due and now, either way round: "2d 3h", "5h 12m", "45m". */
  fun countdown(due: Long, now: Long): String {
    val m = Math.abs(due - now) / 60_000
    val d = m / 1440
    val h = m % 1440 / 60
    return if (d > 0) "${d}d ${h}h" else if (h > 0) "${h}h ${m % 60}m" else "${m}m"
  }
}
