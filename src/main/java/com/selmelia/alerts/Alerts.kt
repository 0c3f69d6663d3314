package com.selmelia.alerts

import android.content.Context
import org.json.JSONObject

// SKELETON: signatures only, to be written for real (issue 3).
object Alerts {
  data class D(val id: String, val label: String, val ref: String, val due: Long)
  fun nid(id: String): Int = TODO()
  fun parseIso(s: String): Long? = TODO()
  fun token(ctx: Context): String? = TODO()
  fun setToken(ctx: Context, token: String?) { TODO() }
  fun enabled(ctx: Context): Boolean = TODO()
  fun timeMode(ctx: Context): String = TODO()
  fun setTimeMode(ctx: Context, mode: String, byUser: Boolean) { TODO() }
  fun timeModeDirty(ctx: Context): Boolean = TODO()
  fun pushTimeMode(ctx: Context) { TODO() }
  fun rpc(name: String, body: JSONObject): JSONObject = TODO()
  fun syncPush(ctx: Context, pushToken: String) { TODO() }
  fun schedule(ctx: Context) { TODO() }
  fun run(ctx: Context) { TODO() }
  fun cached(ctx: Context): List<D> = TODO()
  fun post(ctx: Context, d: D, alert: Boolean, note: String? = null) { TODO() }
  fun regroup(ctx: Context) { TODO() }
  fun refreshShown(ctx: Context) { TODO() }
  fun notifyStage(ctx: Context, id: String, stage: String, label: String, ref: String, due: Long) { TODO() }
  fun notifyReminder(ctx: Context, d: D, stage: String, title: String) { TODO() }
  fun notifyNews(ctx: Context, id: String, title: String, tag: String) { TODO() }
  fun notifyMention(ctx: Context, id: String, ref: String, title: String, text: String, reply: String) { TODO() }
  fun notifyNotice(ctx: Context, id: String, ref: String, title: String, body: String, link: String, urgent: Boolean,
    reply: String, img: String, text: String, hub: String, sound: String, mode: String, acts: String) { TODO() }
  fun replyFromNotification(ctx: Context, nid: Int, channel: String, noticeId: String, title: String, target: String,
    openArg: String, text: String) { TODO() }
  fun doFromNotification(ctx: Context, nid: Int, channel: String, noticeId: String, key: String, label: String,
    title: String, target: String, openArg: String) { TODO() }
}
