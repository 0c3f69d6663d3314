/*
 * Runs the self-update flow against a stub server holding updates/2.0-2.apk. Periodic, push and
 * on-demand work download the file and post a notice, and InstallActivity turns that notice into
 * the installer, the unknown-sources setting or a toast. SelfInstall either queues the file while
 * the app is in the foreground, or commits a session and falls back to the notice when the
 * installer reports failure. WorkManager runs with a synchronous executor, so the work drive
 * releases runs before the next line.
 */
package com.selmelia.updates

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import com.selmelia.Host
import com.selmelia.Rec
import com.selmelia.push.AvertynMessagingService
import java.io.File
import java.io.IOException
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = Host.root()
    private val apk = Random.nextBytes(200_000)
    /**
     * f is the file for version code 2, looked up again on each use.
     */
    private val f get() = Updater.fileFor(app, 2)
    private val ready = "Avertyn 2.0 is ready to install"

    @Before fun serve() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        root.resolve("updates/2.0-2.apk").toFile().writeBytes(apk)
        Host.serve(root)
        // Tests start on Wi-Fi; the metered test switches to mobile.
        network(ConnectivityManager.TYPE_WIFI)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)  // Robolectric keeps it across tests
    }
    /**
     * foreground is shared static state, reset so one test's value cannot reach the next.
     */
    @After fun reset() { SelfInstall.foreground = false }

    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    private fun note() = shadowOf(nm).getNotification(Updater.NID)
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * Builds the worker directly and waits for its result, with no scheduling or constraints
     * involved.
     */
    private fun <W : ListenableWorker> run(c: Class<W>) = TestListenableWorkerBuilder.from(app, c).build().startWork().get()
    /** Lets the unique work's network constraint be met, as the system would. */
    private fun drive(name: String) {
        // The first unfinished work under the unique name is the one still waiting on its network
        // constraint.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().first { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    }

    @Test fun periodicAndPushChecksDownloadThenNotifyReady() {
        Updater.schedule(app)
        drive("avertyn-update-check")
        assertArrayEquals(apk, f.readBytes())
        assertEquals(ready, note().title())
        // The notice's content intent carries the downloaded file's path.
        assertEquals(f.path, shadowOf(note().contentIntent).savedIntent.getStringExtra("path"))
        // Removing the file and the notices makes the push path prove it downloads again.
        f.delete(); nm.cancelAll()
        // A data message of type app_update leads to the push update work that drive then
        // releases.
        Robolectric.buildService(AvertynMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "app_update") }))
        drive("avertyn-push-update")
        assertArrayEquals(apk, f.readBytes())
        assertEquals(ready, note().title())
    }

    @Test fun onlyANewerVersionCountsAndWifiOnlyHoldsTheDownloadOnAMeteredNetwork() {
        network(ConnectivityManager.TYPE_MOBILE)
        // On a mobile network the push worker succeeds but only announces the update, leaving the
        // file unfetched.
        assertEquals(ListenableWorker.Result.success(), run(PushUpdateWorker::class.java))
        assertEquals("Avertyn 2.0 is available", note().title())
        assertFalse(f.exists())
        // After setPrefs(true, true, false), the plain UpdateWorker downloads on the same mobile
        // network.
        Host.module<UpdaterModule>("AvertynUpdater").setPrefs(true, true, false)
        run(UpdateWorker::class.java)
        assertEquals(ready, note().title())
        root.resolve("updates/2.0-2.apk").toFile().renameTo(root.resolve("updates/1.0-1.apk").toFile())
        // With only version 1.0 (code 1) on the server, check returns null.
        assertNull(Updater.check(app))
    }

    @Test fun downloadNowShowsReadyOrAFailureNotice() {
        val m = Host.module<UpdaterModule>("AvertynUpdater")
        m.downloadNow(); drive("avertyn-download-now")
        assertArrayEquals(apk, f.readBytes())
        assertEquals(ready, note().title())
        // A damaged download is not kept, and the user hears of it.
        val u = Updater.check(app)!!.put("versionCode", 3).put("sha256", "0".repeat(64))
        assertThrows(IOException::class.java) { Updater.download(app, u, true) }
        // The failed download leaves no file behind; only the earlier version-2 file remains.
        assertEquals(listOf(f.name), f.parentFile!!.list()!!.toList())
        assertEquals("Avertyn 2.0: update failed", note().title())
        (System.getProperties()["stub.server"] as Runnable).run()
        // After the Runnable stored under stub.server runs, downloadNow posts a notice whose text
        // starts with Couldn't reach.
        m.downloadNow(); drive("avertyn-download-now")
        assertTrue(note().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Couldn't reach updates.example"))
    }

    @Test fun installActivityOpensTheInstallerOrTheSettingOrSaysTheFileIsGone() {
        run(UpdateWorker::class.java)
        val open = shadowOf(note().contentIntent).savedIntent
        fun started(): Intent? {
            // InstallActivity finishes straight away, so each call returns only what that one
            // launch started.
            assertTrue(Robolectric.buildActivity(InstallActivity::class.java, open).create().get().isFinishing)
            return shadowOf(app).nextStartedActivity
        }
        // Without install permission the user is sent to the unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val i = started()!!
        // With permission, the installer gets the file through a content URI and the
        // package-archive MIME type.
        assertEquals("content://com.selmelia.updates/updates/avertyn-2.apk", i.data.toString())
        assertEquals("application/vnd.android.package-archive", i.type)
        f.delete()
        assertNull(started())
        // With the file deleted nothing starts, and a toast says the file is gone.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The update file is gone"))
    }

    @Test fun selfInstallWaitsWhileInUseThenCommitsAndFallsBackOnFailure() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val installer = app.packageManager.packageInstaller
        SelfInstall.foreground = true
        run(UpdateWorker::class.java)
        // While the app is in the foreground the file is only queued, with no session and no
        // notice.
        assertEquals(f.path, SelfInstall.queuedPath(app))
        assertTrue(installer.allSessions.isEmpty())
        assertNull(note())
        SelfInstall.foreground = false
        SelfInstall.installIfQueued(app)
        // installIfQueued finishes off this thread, so the test polls up to 500 × 10 ms for the
        // queue to clear.
        repeat(500) { if (SelfInstall.queuedPath(app) != null) Thread.sleep(10) }
        synchronized(SelfInstall) {}  // install() holds this lock until the commit is done
        assertEquals(1, installer.allSessions.size)
        // The installer fills the app's own PendingIntent with the status.
        PendingIntent.getBroadcast(app, 9, Intent(app, SelfInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!.send(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        // FLAG_NO_CREATE returns the existing broadcast for request code 9 to SelfInstallReceiver,
        // and sending it carries the failure status. Idling the main looper then delivers it.
        ShadowLooper.idleMainLooper()
        assertEquals(ready, note().title())
        // The fallback is the ready notice, whose text says it could not install by itself.
        assertTrue(note().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("It couldn't install by itself"))
    }
}
