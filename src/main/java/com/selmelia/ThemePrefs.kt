package com.selmelia

import android.content.Context
import android.content.SharedPreferences

// Android-side theme settings: the stored theme mode plus the colors reported via setColors,
// which take precedence once they have been set.
object ThemePrefs {
  private const val PREFS = "avertyn_theme"

  private fun p(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** "light" | "dark" | "system" */
  fun mode(ctx: Context): String = p(ctx).getString("mode", "light") ?: "light"

  fun set(ctx: Context, mode: String) {
    // Any value other than "dark" or "system" is stored as "light", so mode() only ever returns
    // one of the three.
    p(ctx).edit().putString("mode", if (mode == "dark" || mode == "system") mode else "light").apply()
  }

  /** Explicit colors; once stored they override the mode-based fallbacks below. */
  fun setColors(ctx: Context, dark: Boolean, paper: Int, card: Int, line: Int) {
    // All four keys go into one edit, so "js_dark" being present means the colors are present too.
    p(ctx).edit().putBoolean("js_dark", dark).putInt("js_paper", paper).putInt("js_card", card)
      .putInt("js_line", line).apply()
  }

  /**
   * True once setColors has run; from then on the stored values win over the mode-based fallbacks.
   */
  private fun told(ctx: Context) = p(ctx).contains("js_dark")

  fun dark(ctx: Context): Boolean = if (told(ctx)) p(ctx).getBoolean("js_dark", false) else when (mode(ctx)) {
    "dark" -> true
    // "system" follows the device's night mode.
    "system" -> (ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    else -> false
  }

  // Fallback colors used until explicit colors have been set.
  fun paper(ctx: Context): Int = if (told(ctx)) p(ctx).getInt("js_paper", 0) else if (dark(ctx)) 0xFF1F1F22.toInt() else 0xFFF4F2EE.toInt()
  fun card(ctx: Context): Int = if (told(ctx)) p(ctx).getInt("js_card", 0) else if (dark(ctx)) 0xFF27272A.toInt() else 0xFFFFFFFF.toInt()
  fun divider(ctx: Context): Int = if (told(ctx)) p(ctx).getInt("js_line", 0) else if (dark(ctx)) 0xFF38383C.toInt() else 0xFFE6E2DB.toInt()
}
