package com.selmelia.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.selmelia.R
import com.selmelia.alerts.AlertActions
import com.selmelia.alerts.Alerts
import com.selmelia.alerts.Fmt
import com.selmelia.alerts.Ticker
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The Deadlines home-screen widget. The app does the fetch itself, so the widget
 * renders from a JSON blob in SharedPreferences.
 *
 * Everything printed on it comes from `device_widget` for a workspace the user signed
 * into on this device. No token means no call at all, and before anyone signs in the
 * widget shows a sign-in prompt and nothing else.
 */
class DeadlineWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        redraw(ctx)
        val pending = goAsync()
        // goAsync keeps the broadcast alive while the fetch runs off the main thread. finish()
        // sits in finally, so it still runs if the fetch throws.
        thread { try { fetchNow(ctx.applicationContext) } finally { pending.finish() } }
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        // A resize only redraws; it never fetches.
        try { mgr.updateAppWidget(id, build(ctx, opts)) } catch (_: Exception) {}
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // The refresh broadcast is handled entirely here and never reaches AppWidgetProvider's
        // dispatch.
        if (intent.action == REFRESH) {
            val pending = goAsync()
            // The refresh button refetches on demand.
            thread { try { fetchNow(ctx.applicationContext) } finally { pending.finish() } }
            return
        }
        super.onReceive(ctx, intent)
    }

    override fun onDisabled(ctx: Context) {
        // The last widget was removed. With the data cleared, a widget placed later starts from
        // the "Getting your deadlines" state.
        p(ctx).edit().clear().apply()
        Ticker.schedule(ctx)   // nothing left to tick for
    }

    companion object {
        private const val PREFS = "avertyn_widget"
        private const val STALE = 65 * 60 * 1000L      // 65 min
        private const val DAY = 24 * 3600 * 1000L
        const val REFRESH = "com.selmelia.widget.REFRESH"

        // Row ids in the layout, indexed by row position.
        private val ROWS = arrayOf(
            intArrayOf(R.id.r1, R.id.r1_div, R.id.r1_a, R.id.r1_b, R.id.r1_cd, R.id.r1_cl),
            intArrayOf(R.id.r2, R.id.r2_div, R.id.r2_a, R.id.r2_b, R.id.r2_cd, R.id.r2_cl),
            intArrayOf(R.id.r3, R.id.r3_div, R.id.r3_a, R.id.r3_b, R.id.r3_cd, R.id.r3_cl),
            intArrayOf(R.id.r4, R.id.r4_div, R.id.r4_a, R.id.r4_b, R.id.r4_cd, R.id.r4_cl),
            intArrayOf(R.id.r5, R.id.r5_div, R.id.r5_a, R.id.r5_b, R.id.r5_cd, R.id.r5_cl),
            intArrayOf(R.id.r6, R.id.r6_div, R.id.r6_a, R.id.r6_b, R.id.r6_cd, R.id.r6_cl),
        )

        private fun p(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun ids(ctx: Context): IntArray = try {
            AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(ComponentName(ctx, DeadlineWidget::class.java))
        } catch (_: Exception) { IntArray(0) }

        /** Redraws at once, then fetches in the background if any widget is placed. */
        fun refresh(ctx: Context) {
            val app = ctx.applicationContext
            redraw(app)
            // Same condition as fetchNow's first line, so the two cannot disagree.
            if (ids(app).isEmpty()) return
            thread { fetchNow(app) }
        }

        /**
         * Fetches from onUpdate, the refresh button and refresh() run one at a time, so their
         * writes to the prefs cannot interleave.
         */
        @Synchronized
        fun fetchNow(ctx: Context) {
            if (ids(ctx).isEmpty()) return
            val t = Alerts.token(ctx)
            // With no token the cached response is dropped, so nothing from an earlier workspace
            // can be drawn again.
            if (t == null) { p(ctx).edit().clear().apply(); redraw(ctx); return }
            try {
                val resp = Alerts.rpc("device_widget", JSONObject().put("p_token", t))
                if (resp.optBoolean("ok")) {
                    p(ctx).edit().putString("data", resp.toString())
                        .putLong("okAt", System.currentTimeMillis()).remove("failAt").apply()
                    // Mirror the server's time mode, unless the user has just changed it
                    // and the change hasn't landed yet.
                    if (Alerts.timeModeDirty(ctx)) {
                        Alerts.pushTimeMode(ctx)
                    } else {
                        val srv = resp.optString("time_mode", "et")
                        if (srv != Alerts.timeMode(ctx)) Alerts.setTimeMode(ctx, srv, false)
                    }
                } else if (resp.optString("reason") == "revoked") {
                    // A revoked token clears the cache and the token, so the redraw below shows
                    // the sign-in prompt.
                    p(ctx).edit().clear().apply(); Alerts.setToken(ctx, null)
                } else {
                    // Keep the old counts, say so, and let the ticker carry the countdowns.
                    p(ctx).edit().putLong("failAt", System.currentTimeMillis()).apply()
                }
            } catch (e: Exception) {
                // Any exception counts as a failed attempt. The old data stays and the widget
                // shows it as offline.
                p(ctx).edit().putLong("failAt", System.currentTimeMillis()).apply()
            }
            // This runs on every path except the no-widget and no-token returns, so success,
            // failure and revocation all redraw.
            redraw(ctx)
            Ticker.schedule(ctx)   // re-plan the ticks for the new deadlines
        }

        fun clear(ctx: Context) { p(ctx).edit().clear().apply(); redraw(ctx) }

        private fun data(ctx: Context): JSONObject? =
            p(ctx).getString("data", null)?.let { try { JSONObject(it) } catch (_: Exception) { null } }

        // ── Clock-only refresh, so the countdowns tick between server fetches ─────────

        fun needsTick(ctx: Context): Boolean {
            if (ids(ctx).isEmpty() || Alerts.token(ctx) == null) return false
            val now = System.currentTimeMillis(); val d = data(ctx) ?: return false
            // A tick is only worth scheduling while some deadline passed within the last 10
            // minutes (600,000 ms) or falls within the next 24 hours.
            return rows(d).any { it.due > now - 600_000 && it.due - now <= DAY }
        }

        private fun launch(ctx: Context): PendingIntent {
            val i = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // This fixed request code is kept apart from the widget's broadcast codes 7301 and
            // 7303.
            return PendingIntent.getActivity(ctx, 7310, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /** A row's label without a trailing "due", falling back to "Deadline". */
        private fun shortLabel(label: String): String =
            label.replace(Regex("\\s+due$", RegexOption.IGNORE_CASE), "").ifBlank { "Deadline" }

        // ── Rendering ──────────────────────────────────────────────────────────────────

        private fun vis(rv: RemoteViews, id: Int, on: Boolean) =
            rv.setViewVisibility(id, if (on) View.VISIBLE else View.GONE)

        // The state is shown by a background drawable and an icon.
        private fun msg(rv: RemoteViews, kind: String, title: String, body: String) {
            vis(rv, R.id.msg, true)
            rv.setInt(R.id.msg, "setBackgroundResource",
                if (kind == "ok") R.drawable.w_msg_ok
                else if (kind == "warn") R.drawable.w_msg_warn else R.drawable.w_msg)
            rv.setImageViewResource(R.id.msg_i,
                if (kind == "ok") R.drawable.ic_w_check
                else if (kind == "warn") R.drawable.ic_w_info else R.drawable.ic_w_lock)
            // The ok state uses its own title and body views.
            val ok = kind == "ok"
            vis(rv, R.id.msg_t, !ok); vis(rv, R.id.msg_b, !ok)
            vis(rv, R.id.msg_t_ok, ok); vis(rv, R.id.msg_b_ok, ok)
            rv.setTextViewText(if (ok) R.id.msg_t_ok else R.id.msg_t, title)
            rv.setTextViewText(if (ok) R.id.msg_b_ok else R.id.msg_b, body)
        }

        // Opens the app on a deep link.
        private fun link(ctx: Context, url: String): PendingIntent {
            val i = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent())
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code varies with the URL, so each deep link keeps its own PendingIntent.
            return PendingIntent.getActivity(ctx, url.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // SORTED ascending no matter what the server sends: every downstream consumer
        // leans on it (over = the last rows, next = the first).
        private fun rows(data: JSONObject): List<Alerts.Deadline> {
            val arr = data.optJSONArray("next") ?: return emptyList()
            val out = ArrayList<Alerts.Deadline>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries whose due_at does not parse are dropped rather than drawn without a
                // time.
                val due = Alerts.parseIso(o.optString("due_at")) ?: continue
                out.add(Alerts.Deadline(o.optString("id"), o.optString("label"), o.optString("ref"), due))
            }
            // sortedBy is stable, so rows with equal due times keep the server's order.
            return out.sortedBy { it.due }
        }

        fun redraw(ctx: Context) {
            // Without a widget manager there is nothing to draw into, so the redraw is skipped.
            val mgr = try { AppWidgetManager.getInstance(ctx) } catch (_: Exception) { return }
            for (id in ids(ctx)) try {
                mgr.updateAppWidget(id, build(ctx, mgr.getAppWidgetOptions(id)))
            } catch (_: Exception) {}
        }

        private fun build(ctx: Context, opts: Bundle?): RemoteViews {
            val rv = RemoteViews(ctx.packageName, R.layout.widget_deadlines)
            val now = System.currentTimeMillis()
            val tm = Alerts.timeMode(ctx)
            val local = tm == "local"
            val zone = if (local) "" else " ET"   // suffix for Eastern time

            // Missing or zero height options fall back to 420.
            val maxH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0).let {
                if (it == null || it <= 0) 420 else it }
            // A width of 0 means unknown, not narrow.
            val minW = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
            // Widths from 1 to 329 count as narrow. 0 means unknown, not narrow.
            val narrow = minW in 1 until 330

            // The layout's rows, groups and message all start hidden, and each branch below turns
            // on only what it fills.
            for (r in ROWS) vis(rv, r[0], false)
            listOf(R.id.grp_over, R.id.grp_next, R.id.msg).forEach { vis(rv, it, false) }

            // IDENTITY FIRST: with nobody signed in the widget shows NOTHING
            // from any workspace. This prompt is the whole widget.
            if (Alerts.token(ctx) == null) {
                rv.setTextViewText(R.id.title, "Avertyn")
                listOf(R.id.updated, R.id.updated_stale, R.id.chip_et, R.id.chip_lo,
                       R.id.refresh, R.id.counts, R.id.b_scan, R.id.g_inbox, R.id.b_inbox,
                       R.id.g_cases, R.id.b_cases).forEach { vis(rv, it, false) }
                listOf(R.id.b_signin, R.id.g_signin, R.id.b_scan2).forEach { vis(rv, it, true) }
                msg(rv, "plain", "Sign in to see your deadlines",
                    "The widget shows nothing from a workspace until you sign in on this phone.")
                rv.setOnClickPendingIntent(R.id.b_signin, launch(ctx))
                rv.setOnClickPendingIntent(R.id.b_scan2, link(ctx, "avertyn://scan"))
                // The body opens the app too.
                rv.setOnClickPendingIntent(R.id.root, launch(ctx))
                return rv
            }

            // A host reapplies onto the views it holds, so what the sign-in prompt hid or showed is
            // put back.
            rv.setTextViewText(R.id.title, "Deadlines")
            listOf(R.id.refresh, R.id.counts, R.id.b_scan, R.id.g_inbox, R.id.b_inbox,
                   R.id.g_cases, R.id.b_cases).forEach { vis(rv, it, true) }
            listOf(R.id.b_signin, R.id.g_signin, R.id.b_scan2).forEach { vis(rv, it, false) }
            vis(rv, R.id.chip_et, !local); vis(rv, R.id.chip_lo, local)
            // Both chips share one broadcast, which toggles the time mode whichever chip is shown.
            val tz = PendingIntent.getBroadcast(ctx, 7301,
                Intent(ctx, AlertActions::class.java)
                    .setAction(AlertActions.TOGGLE_TZ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            rv.setOnClickPendingIntent(R.id.chip_et, tz)
            rv.setOnClickPendingIntent(R.id.chip_lo, tz)
            rv.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(ctx, 7303,
                Intent(ctx, DeadlineWidget::class.java).setAction(REFRESH),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            rv.setOnClickPendingIntent(R.id.b_scan, link(ctx, "avertyn://scan"))
            rv.setOnClickPendingIntent(R.id.b_inbox, link(ctx, "avertyn://inbox"))
            rv.setOnClickPendingIntent(R.id.b_cases, link(ctx, "avertyn://cases/open"))
            rv.setOnClickPendingIntent(R.id.c_over_red, link(ctx, "avertyn://cases/overdue"))
            rv.setOnClickPendingIntent(R.id.c_over, link(ctx, "avertyn://cases/overdue"))
            rv.setOnClickPendingIntent(R.id.c_today, link(ctx, "avertyn://cases/due"))
            rv.setOnClickPendingIntent(R.id.c_reply, link(ctx, "avertyn://inbox"))
            // The header opens the app.
            rv.setOnClickPendingIntent(R.id.head, launch(ctx))

            val data = data(ctx)
            val okAt = p(ctx).getLong("okAt", 0L)
            val failAt = p(ctx).getLong("failAt", 0L)

            // Never fetched: placeholder counts and a status line.
            if (data == null) {
                listOf(R.id.updated, R.id.updated_stale).forEach { vis(rv, it, false) }
                // These placeholders stay in place until the first response arrives.
                rv.setTextViewText(R.id.c_over_red_n, "–")
                rv.setTextViewText(R.id.c_over_n, "–")
                rv.setTextViewText(R.id.c_today_n, "–")
                rv.setTextViewText(R.id.c_reply_n, "–")
                vis(rv, R.id.c_over_red, false); vis(rv, R.id.c_over, true)
                // There is no data but an attempt has failed, so the first fetch never succeeded.
                if (failAt > 0)
                    msg(rv, "warn", "Couldn’t update",
                        "Check the phone’s connection, then tap refresh.")
                else
                    msg(rv, "plain", "Getting your deadlines", "This takes a moment the first time.")
                return rv
            }

            // If the server's as_of is missing or unparseable, the time of the last successful
            // fetch stands in.
            val asOf = Alerts.parseIso(data.optString("as_of")) ?: okAt
            // A success removes failAt, so failAt is newer than okAt only while the latest attempt
            // failed.
            val failing = failAt > okAt
            // Stale means the last fetch failed or the response is more than 65 minutes (3,900,000
            // ms) old.
            val stale = failing || now - asOf > STALE

            // Only the RESPONSE can be stale — never `now`, or the minute tick would
            // lie about freshness it doesn't have.
            vis(rv, R.id.updated, !stale)
            vis(rv, R.id.updated_stale, stale)
            rv.setTextViewText(R.id.updated, "Updated " + Fmt.clock(asOf, tm))
            rv.setTextViewText(R.id.updated_stale,
                (if (failing) "Offline · " else "Last updated ") + Fmt.clock(asOf, tm) + zone)

            val overdue = data.optInt("overdue")
            // the passed DEADLINES behind the count — the rows below show at most this
            // many of them, so "latest N of M" has to come from here.
            val overdueDl = data.optInt("overdue_deadlines", overdue)
            // Exactly one of the two overdue tiles is visible. The red one shows only when the
            // count is above zero.
            vis(rv, R.id.c_over_red, overdue > 0); vis(rv, R.id.c_over, overdue <= 0)
            rv.setTextViewText(R.id.c_over_red_n, overdue.toString())
            rv.setTextViewText(R.id.c_over_n, overdue.toString())
            // Spell out what each tile holds for screen readers.
            rv.setTextViewText(R.id.c_today_n, data.optInt("due_today").toString())
            rv.setTextViewText(R.id.c_reply_n, data.optInt("needs_reply").toString())
            rv.setContentDescription(R.id.c_over_red, "$overdue cases with a deadline passed")
            rv.setContentDescription(R.id.c_over, "$overdue cases with a deadline passed")
            rv.setContentDescription(R.id.c_today, "${data.optInt("due_today")} cases due later today, Eastern time")
            rv.setContentDescription(R.id.c_reply, "${data.optInt("needs_reply")} threads need a reply")

            val all = rows(data)
            // A deadline due exactly now counts as passed.
            val over = all.filter { it.due <= now }   // passed
            val next = all.filter { it.due > now }    // coming — rendered as "next"

            // A row you could act on is always a row. An all-clear line replaces the
            // rows ONLY when nothing is overdue and nothing is due within a day.
            var avail = maxH - 167
            if (failing) {
                msg(rv, "warn", "Couldn’t update",
                    "Counts are from ${Fmt.clock(asOf, tm)}$zone. Countdowns still run on " +
                    "the phone’s clock.")
                avail = maxH - 238   // the warning takes room from the rows
            } else if (over.isEmpty() && next.none { it.due - now <= DAY }) {
                val nx = next.firstOrNull()
                if (nx == null)
                    msg(rv, "ok", "No open deadlines", "Nothing is due in this workspace.")
                else
                    msg(rv, "ok", "Nothing due in the next 24 hours",
                        "Next: ${shortLabel(nx.label)}" +
                        (if (nx.ref.isBlank()) "" else " · ${nx.ref}") +
                        " · ${Fmt.time(nx.due, tm, now)}" +
                        Fmt.beside(nx.due, tm).let { if (it.isEmpty()) "" else " ($it)" })
                return rv
            }

            // Each shown group header costs 25, each row 45.
            val headers = (if (over.isEmpty()) 0 else 1) + (if (next.isEmpty()) 0 else 1)
            // Rows that fit in the height left after the group headers, clamped to the six row
            // slots. With the default 420 high and both groups shown, (253 - 50) / 45 = 4; when
            // failing, (182 - 50) / 45 = 2.
            val fit = ((avail - headers * 25) / 45).coerceIn(1, 6)
            // Up to two slots are held back for overdue rows, but a non-empty next list always
            // gets at least one. With fit 4, 5 overdue and 10 next, nNext = min(10, max(1, 4 - 2))
            // = 2.
            val nNext = minOf(next.size, maxOf(if (next.isEmpty()) 0 else 1, fit - minOf(over.size, 2)))
            // Overdue takes what next left, at most two. With fit 1, next takes the only slot and
            // no overdue row shows. nNext never exceeds fit, so fit - nNext is never negative.
            val nOver = minOf(over.size, minOf(2, fit - nNext)).coerceAtLeast(
                if (over.isEmpty() || fit < 2) 0 else 1)

            var ri = 0
            if (nOver > 0) {
                vis(rv, R.id.grp_over, true)
                // The total is never below the rows actually listed, so "latest N of M" cannot
                // show M < N.
                val total = maxOf(overdueDl, over.size)
                rv.setTextViewText(R.id.grp_over_n,
                    if (total > nOver) "latest $nOver of $total" else "")
                // Rows are sorted ascending, so the last ones are the most recently passed
                // deadlines.
                for ((i, d) in over.takeLast(nOver).withIndex())
                    putRow(ROWS[ri++], rv, tm, narrow, now, ctx, d, first = i == 0, overdue = true)
            }
            if (nNext > 0) {
                // Overdue uses at most the first two slots, so next always starts at the third,
                // even when no overdue row was drawn.
                ri = 2   // next follows on from its own header
                vis(rv, R.id.grp_next, true)
                // Only slots 3 to 6 remain, so capping at 4 keeps ri inside ROWS.
                for ((i, d) in next.take(minOf(nNext, 4)).withIndex())
                    putRow(ROWS[ri++], rv, tm, narrow, now, ctx, d, first = i == 0, overdue = false)
            }
            return rv
        }

        private fun putRow(
            ids: IntArray, rv: RemoteViews, tm: String, narrow: Boolean, now: Long,
            ctx: Context, d: Alerts.Deadline, first: Boolean, overdue: Boolean,
        ) {
            vis(rv, ids[0], true)
            vis(rv, ids[1], !first)
            rv.setTextViewText(ids[2], shortLabel(d.label))
            val beside = Fmt.beside(d.due, tm, abbrev = true)
            // Narrow: the time goes first, then the case ref.
            rv.setTextViewText(ids[3], if (narrow && beside.isNotEmpty() && d.ref.isNotBlank())
                Fmt.time(d.due, tm, now) + " · " + d.ref
            else (if (d.ref.isBlank()) "" else d.ref + " · ") + Fmt.time(d.due, tm, now))
            rv.setTextViewText(ids[4], Fmt.countdown(d.due, now))
            // With no beside text, the slot under the countdown reads "ago" or "left".
            rv.setTextViewText(ids[5], beside.ifEmpty { if (overdue) "ago" else "left" })
            rv.setContentDescription(ids[0], shortLabel(d.label) + ", case " + d.ref +
                ", due " + Fmt.time(d.due, tm, now) +
                Fmt.beside(d.due, tm).let { if (it.isEmpty()) "" else ", $it" } + ", " +
                Fmt.countdown(d.due, now) + (if (overdue) " ago, deadline passed" else " left"))
            // Rows without a ref get no click action. Uri.encode keeps a ref containing "/" or "?"
            // inside one path segment.
            if (d.ref.isNotBlank()) rv.setOnClickPendingIntent(ids[0],
                link(ctx, "avertyn://case/" + Uri.encode(d.ref)))
        }
    }
}
