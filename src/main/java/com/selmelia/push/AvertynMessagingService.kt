/*
 * Turns incoming FCM data messages into local notifications, widget refreshes or update checks,
 * choosing the path from the "type" value in the data map. The notice, news, deadline and mention
 * paths each post through Alerts only while Alerts.token returns non-null, and drop the message
 * otherwise. The app_update path posts nothing and instead queues a PushUpdateWorker run. When FCM
 * issues a new token, Push setup is re-run and the token is passed to Alerts.syncPush.
 */
package com.selmelia.push

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.selmelia.alerts.Alerts
import com.selmelia.notify.Notify
import com.selmelia.updates.PushUpdateWorker
import com.selmelia.updates.SelfInstall
import com.selmelia.widget.DeadlineWidget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM receiver. Dispatches on the "type" key of the message's data map.
 */
class AvertynMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        // A message without a "type" key returns at once, and a type matching no branch falls
        // through with no effect.
        when (msg.data["type"] ?: return) {
            "notice" -> {
                // A null token drops the notice before the foreground check, so even the in-app
                // handoff is skipped.
                if (Alerts.token(applicationContext) == null) return
                // Live UI up => let the app show it in-app instead of posting
                // a system notification.
                if (SelfInstall.foreground &&
                    Notify.tellApp(msg.data)) return  // UI consumed it in-app
                // The "?: return" inside the argument list abandons the whole notification when
                // "id" or "title" is missing. Other fields fall back to "", and urgent is true
                // only for the exact string "1".
                Alerts.notifyNotice(
                    applicationContext,
                    msg.data["id"] ?: return,
                    msg.data["ref"] ?: "",
                    msg.data["title"] ?: return,
                    msg.data["body"] ?: "",
                    msg.data["link"] ?: "",
                    msg.data["urgent"] == "1",
                    msg.data["reply"] ?: "",
                    msg.data["img"] ?: "",
                    msg.data["text"] ?: "",
                    msg.data["hub"] ?: "",
                    msg.data["sound"] ?: "",
                    msg.data["mode"] ?: "",
                    msg.data["acts"] ?: "")
            }
            "news" -> {
                if (Alerts.token(applicationContext) == null) return
                Alerts.notifyNews(
                    applicationContext,
                    msg.data["id"] ?: return,
                    msg.data["title"] ?: return,
                    msg.data["tag"] ?: "News")
            }
            "deadline" -> {
                if (Alerts.token(applicationContext) == null) return
                val d = msg.data
                // When due_at is absent or parseIso yields null, the current time stands in as the
                // due moment.
                val dueMs = Alerts.parseIso(d["due_at"] ?: "") ?: System.currentTimeMillis()
                // A message without a stage is treated as the "24h" stage.
                val stage = d["stage"] ?: "24h"
                // "r:" and "s:" stages carry the server's own title and go out
                // as reminders; any other stage keeps the local stage composition.
                if (stage.startsWith("r:") || stage.startsWith("s:")) {
                    // A missing id returns here, so neither the reminder nor the widget refresh
                    // below happens.
                    val deadline = Alerts.Deadline(d["id"] ?: return, d["label"] ?: "Deadline",
                                                   d["ref"] ?: "", dueMs)
                    // With no title but a label "Essay", the title is "Reminder: Essay". With
                    // neither, it is "Reminder: a deadline".
                    val title = d["title"] ?: ("Reminder: " + (d["label"] ?: "a deadline"))
                    Alerts.notifyReminder(applicationContext, deadline, stage, title)
                } else {
                    Alerts.notifyStage(
                        applicationContext,
                        d["id"] ?: return,
                        stage,
                        d["label"] ?: "Deadline",
                        d["ref"] ?: "",
                        dueMs)
                }
                // Only reached when the chosen notify call ran, because any "?: return" above
                // exits before this.
                DeadlineWidget.refresh(applicationContext)
            }
            "mention" -> {
                // Course-mention notification with a quick reply.
                if (Alerts.token(applicationContext) == null) return
                Alerts.notifyMention(
                    applicationContext,
                    msg.data["id"] ?: return,
                    msg.data["ref"] ?: "",
                    msg.data["title"] ?: return,
                    msg.data["text"] ?: "",
                    msg.data["reply"] ?: "")
            }
            "app_update" -> {
                // Silent new-APK nudge. Unique work with REPLACE => at most one
                // in-flight update check.
                val work = OneTimeWorkRequest.Builder(PushUpdateWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                // REPLACE cancels a still-queued check under the same name, and the CONNECTED
                // constraint holds the run until a network is up. When expedited quota is
                // exhausted, the request runs as ordinary work instead.
                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "avertyn-push-update",
                    ExistingWorkPolicy.REPLACE, work)
            }
        }
    }

    override fun onNewToken(token: String) {
        // Push setup runs before the sync, so auto-init and the topic subscription are re-applied
        // with each new token.
        Push.init(applicationContext)
        Alerts.syncPush(applicationContext, token)
    }
}
