package com.selmelia.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase push setup. Every call degrades to a no-op when Firebase is
 * unavailable so a missing configuration never crashes the app.
 */
object Push {
    const val TOPIC_UPDATES = "app-updates"

    fun available(ctx: Context): Boolean = try {
        // Initializes the default app on first use; null options or any exception make this false.
        if (FirebaseApp.getApps(ctx).isEmpty()) FirebaseApp.initializeApp(ctx) != null
        else true
    } catch (_: Exception) { false }

    /** Enable FCM auto-init and subscribe to the app-updates topic. The topic
     *  result is stored for [subscribed]. */
    fun init(ctx: Context) {
        if (!available(ctx)) return
        try {
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            // The flag is written only when the task completes, so subscribed() reads false until
            // then, and a failed attempt overwrites an earlier true.
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_UPDATES)
                .addOnCompleteListener { t ->
                    ctx.getSharedPreferences("avertyn_push", Context.MODE_PRIVATE)
                        .edit().putBoolean("subscribed", t.isSuccessful).apply()
                }
        } catch (e: Exception) { Log.w("AvertynPush", "init failed", e) }
    }

    fun subscribed(ctx: Context): Boolean =
        ctx.getSharedPreferences("avertyn_push", Context.MODE_PRIVATE)
            .getBoolean("subscribed", false)
}
