package com.selmelia.updates

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selmelia.MainActivity
import com.selmelia.ThemePrefs
import com.selmelia.alerts.Alerts
import com.selmelia.push.Push
import com.selmelia.widget.DeadlineWidget

/**
 * The JS seam for the native calls no other module reaches: theme, sign-in token, update
 * preferences, "Download now", and the update status and channel settings.
 */
class UpdaterModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {

    override fun getName() = "AvertynUpdater"

    /** "light" | "dark" | "system"; the screen repaints at once if it is up. */
    @ReactMethod
    fun setTheme(mode: String) {
        ThemePrefs.set(rc, mode); repaint()
    }

    /**
     * Colours arrive as JS numbers, e.g. 0xFF1F1F22 = 4280229666.0, above Int's range: through
     * Long they keep their ARGB bits.
     */
    @ReactMethod
    fun setColors(dark: Boolean, paper: Double, card: Double, line: Double) {
        ThemePrefs.setColors(rc, dark, paper.toLong().toInt(), card.toLong().toInt(), line.toLong().toInt()); repaint()
    }

    private fun repaint() {
        (currentActivity as? MainActivity)?.let { a -> a.runOnUiThread { a.applyThemeColors() } }
    }

    /** Sign in (a token) or out (null); the widget follows. */
    @ReactMethod
    fun setToken(token: String?) {
        Alerts.setToken(rc, token); if (token != null) DeadlineWidget.refresh(rc) else DeadlineWidget.clear(rc)
    }

    @ReactMethod
    fun setPrefs(autoCheck: Boolean, autoDownload: Boolean, wifiOnly: Boolean) {
        Updater.setPrefs(rc, Updater.Prefs(autoCheck, autoDownload, wifiOnly))
    }

    /** KEEP: a second tap while the download runs does not start it over. */
    @ReactMethod
    fun downloadNow() {
        WorkManager.getInstance(rc).enqueueUniqueWork("avertyn-download-now", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(DownloadNowWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
    }

    /** {queued: path or null, subscribed, issues: [...], fingerprint} of the update channel. */
    @ReactMethod
    fun status(p: Promise) {
        p.resolve(Arguments.createMap().apply {
            putString("queued", SelfInstall.queuedPath(rc))
            putBoolean("subscribed", Push.subscribed(rc))
            putArray("issues", Arguments.createArray().apply { Channels.issues(rc, Updater.CHANNEL).forEach { pushString(it) } })
            putString("fingerprint", Channels.fingerprint(rc, Updater.CHANNEL))
        })
    }

    /** The settings screen of the channel id, e.g. "avertyn_updates" or a hub's nfy_ channel. */
    @ReactMethod
    fun openChannelSettings(id: String) {
        rc.startActivity(Channels.settingsIntent(rc, id))
    }
}
