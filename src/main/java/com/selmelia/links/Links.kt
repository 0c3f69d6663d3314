package com.selmelia.links

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Deep links on the avertyn:// scheme. A matching view intent lands in [pending]
 * and is announced to JS as an "avertynLink" event.
 *
 * Every step also lands in SharedPreferences ("got" = the link that arrived, "did" =
 * which step recorded it) so the screen can show what happened. JS reads the
 * module, the module reads this. */
object Links {

    private const val PREFS = "avertyn_links"

    /** Set by LinksModule when the JS bridge comes up. */
    @Volatile var ctx: ReactApplicationContext? = null

    @Volatile private var pending: String? = null

    /** A view intent carrying the scheme. Keep it to hand to JS. */
    fun offer(app: Context, intent: Intent?) {
        val url = intent?.data?.toString() ?: return
        if (intent.action != Intent.ACTION_VIEW || !url.startsWith("avertyn://")) return
        synchronized(this) { pending = url } // take() reads and clears under the same lock
        // A new link clears "did" and "didAt", so diag never pairs this link with the step that
        // handled an earlier one.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("got", url).putLong("gotAt", System.currentTimeMillis())
            .remove("did").remove("didAt")
            .apply()
        // The event reaches JS only once LinksModule has set ctx. Until then the link waits in
        // pending for take().
        try {
            ctx?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("avertynLink", url)
        } catch (_: Exception) {
            // No bridge — the pending value is still held for when JS asks.
        }
    }

    /** Hand the pending link over once, then forget it. */
    @Synchronized fun take(): String? = pending.also { pending = null }

    /** Record which step handled the link. */
    fun note(app: Context, what: String) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("did", what).putLong("didAt", System.currentTimeMillis()).apply()
    }

    fun diag(app: Context): WritableMap {
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Arguments.createMap().apply {
            putString("got", p.getString("got", null))
            // WritableMap has no long, so times go out as doubles. Millisecond times fit exactly.
            // 0 means nothing was recorded.
            putDouble("gotAt", p.getLong("gotAt", 0L).toDouble())
            putString("did", p.getString("did", null))
            putDouble("didAt", p.getLong("didAt", 0L).toDouble())
        }
    }
}
