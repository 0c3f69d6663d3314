package com.selmelia.updates

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import org.json.JSONObject

/**
 * Self-install of a downloaded update through a PackageInstaller session (Android 12+).
 * Any failure falls back to the ordinary "ready to install" notification.
 */
object SelfInstall {

    /**
     * Keys: "path" is the queued file, "u" the update JSON, plus "committedVc" and "lastError".
     */
    private const val PREFS = "avertyn_selfinstall"

    // Set while the app is in the foreground; a queued install waits until it is not.
    @Volatile var foreground = false

    // When an outside screen was opened, 0 if none. Counts as in use for 30 minutes.
    @Volatile private var externalSince = 0L
    fun externalOpened() { externalSince = System.currentTimeMillis() }
    fun externalClosed() { externalSince = 0L }
    /**
     * Unlike inUse(), this ignores the 30-minute limit.
     */
    fun externalOpen(): Boolean = externalSince > 0
    /**
     * Example: an outside screen opened at t blocks installs until t + 1,800,000 ms. After that, a
     * close that never arrived no longer holds the queue.
     */
    private fun inUse() = foreground ||
        (externalSince > 0 && System.currentTimeMillis() - externalSince < 30 * 60 * 1000L)

    /**
     * Needs both API 31+ and permission to install packages.
     */
    fun supported(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Updater.canInstall(ctx)

    /**
     * Queues the downloaded file and installs it right away unless the app is in use.
     * Returns false if self-install isn't supported or the install could not be started.
     */
    fun onReady(ctx: Context, u: JSONObject, f: File): Boolean {
        if (!supported(ctx)) return false
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This version was already committed; don't stage it again.
        val vc = u.optLong("versionCode")
        // A missing or zero version code never matches, so that update is always staged.
        if (vc > 0 && vc <= sp.getLong("committedVc", 0)) return true
        // Overwrites any earlier queue, so only the latest file is kept.
        sp.edit().putString("path", f.absolutePath).putString("u", u.toString()).apply()
        // Queued counts as handled. installIfQueued() starts it once the app is no longer in use.
        if (inUse()) return true
        return install(ctx)
    }

    /**
     * Starts a queued install on a background thread once the app is not in use; drops the
     * queue if the file is gone.
     */
    fun installIfQueued(ctx: Context) {
        if (inUse()) return
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = sp.getString("path", null) ?: return
        if (!File(path).exists()) { sp.edit().clear().apply(); return }
        // install() copies the whole file, so it runs off the caller's thread.
        Thread { install(ctx) }.start()
    }

    /** The path of the queued APK, if there is one. */
    fun queuedPath(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("path", null)

    /**
     * Serialises installs. A second caller finds "path" already removed and returns false.
     */
    @Synchronized
    fun install(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = sp.getString("path", null) ?: return false
        val f = File(path)
        if (!f.exists()) { sp.edit().clear().apply(); return false }
        val installer = ctx.packageManager.packageInstaller
        var id = -1
        return try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(ctx.packageName)
                setSize(f.length())
                // Ask to install without user confirmation (API 31+).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            id = installer.createSession(params)
            // The copy uses 256 KiB chunks. fsync runs before commit so the bytes are on disk.
            installer.openSession(id).use { session ->
                f.inputStream().use { ins -> session.openWrite("avertyn.apk", 0, f.length()).use { out -> ins.copyTo(out, 256 * 1024); session.fsync(out) } }
                // The commit's result goes to SelfInstallReceiver.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // MUTABLE lets the installer add status extras to the broadcast. The fixed request
                // code 9 plus UPDATE_CURRENT reuse a single PendingIntent.
                val cb = PendingIntent.getBroadcast(ctx, 9, Intent(ctx, SelfInstallReceiver::class.java), flags)
                // Forget the file and record the committed version in one write, so the same
                // version isn't staged again.
                val vc = try { JSONObject(sp.getString("u", null) ?: "{}").optLong("versionCode") } catch (e: Exception) { 0L }
                sp.edit().remove("path").putLong("committedVc", vc).apply()
                session.commit(cb.getIntentSender())
            }
            true
        } catch (e: Exception) {
            // id stays -1 if createSession threw, leaving nothing to abandon.
            try { if (id >= 0) installer.abandonSession(id) } catch (_: Exception) {}
            fallback(ctx, e.message ?: "install session failed"); false
        }
    }

    /** Records why self-install failed and falls back to the ordinary install notification
     *  if the update file is still there. */
    fun fallback(ctx: Context, why: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Allow this version to be staged again.
        sp.edit().putLong("committedVc", 0).apply()
        // Stored JSON that is missing or unreadable skips the notification, but the error is still
        // recorded.
        val u = sp.getString("u", null)?.let { try { JSONObject(it) } catch (e: Exception) { null } }
        // Looks the file up by version code because install() has already removed "path".
        val f = u?.let { Updater.fileFor(ctx, it.optLong("versionCode")) }
        sp.edit().putString("lastError", why).apply()
        if (u != null && f != null && f.exists()) Updater.notifyReady(ctx, u, f, true)
    }
}
