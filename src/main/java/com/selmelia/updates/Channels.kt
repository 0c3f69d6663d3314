package com.selmelia.updates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Notification channel helpers: building the alerting channel and reporting how the user
 * has configured it.
 */
object Channels {

    /** High-importance channel with sound, vibration, lights and badge. Without a given
     *  sound it uses the system's default notification sound. */
    fun loud(id: String, name: String, desc: String, sound: Uri? = null): NotificationChannel {
        // These settings take effect when the channel is first registered; after that the user's
        // choices for it take precedence.
        return NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            description = desc
            setSound(sound ?: Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
            // Durations in milliseconds, starting off then alternating: no delay, buzz 250, pause
            // 150, buzz 250.
            vibrationPattern = longArrayOf(0, 250, 150, 250)
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(true)
        }
    }

    /** What keeps the channel from alerting fully: "off" (notifications or the channel
     *  disabled), "silent", "banner" (no heads-up), "lock" (hidden on the lock screen) and
     *  "vibrate" (vibration off). */
    fun issues(ctx: Context, id: String): List<String> {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return listOf("off")
        // Before API 26 there are no channels, so only the app-wide switch can be checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
        // A channel not yet created reports no issues.
        val ch = (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(id) ?: return emptyList()
        // A blocked channel reports only "off"; the finer checks would not matter.
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) return listOf("off")
        val s = ArrayList<String>()
        // Below DEFAULT importance the system plays no sound even if one is set.
        if (ch.importance < NotificationManager.IMPORTANCE_DEFAULT || ch.sound == null) s.add("silent")
        // Heads-up banners need HIGH importance.
        if (ch.importance < NotificationManager.IMPORTANCE_HIGH) s.add("banner")
        // PRIVATE still shows a redacted notification, so only SECRET counts as hidden.
        if (ch.lockscreenVisibility == Notification.VISIBILITY_SECRET) s.add("lock")
        if (!ch.shouldVibrate()) s.add("vibrate")
        return s
    }

    /** True when notifications are off, or the channel exists but its importance is below
     *  default or it has no sound. */
    fun silent(ctx: Context, id: String): Boolean {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val ch = (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(id) ?: return false
        return ch.importance < NotificationManager.IMPORTANCE_DEFAULT
            || ch.sound == null
    }

    /** A string that changes whenever the app's or the channel's notification settings
     *  change. */
    fun fingerprint(ctx: Context, id: String): String {
        // Compare with a stored value to notice changes, e.g.
        // "on=true;imp=4;snd=true;vib=true;lock=0".
        val on = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "on=$on"
        val ch = (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel(id) ?: return "on=$on;none"
        return "on=$on;imp=${ch.importance};snd=${ch.sound != null};vib=${ch.shouldVibrate()};lock=${ch.lockscreenVisibility}"
    }

    /**
     * Opens the channel's screen on API 26+ and the app details page before that. NEW_TASK lets a
     * non-activity context start it.
     */
    fun settingsIntent(ctx: Context, id: String): Intent {
        val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, id)
        else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
