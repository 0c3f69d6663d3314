package com.selmelia.updates

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import java.io.File

/** Opened from the install notification: starts the system installer for the downloaded
 *  file, or the unknown-sources screen if this app may not install yet. */
class InstallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A missing extra and a deleted file both lead to the "file is gone" message.
            val f = intent.getStringExtra("path")?.let { File(it) }
            if (f != null && f.exists()) {
                // Installing from this app isn't allowed: explain and open the setting.
                if (!Updater.canInstall(this)) {
                    // The activity does not wait for the setting to change; the user has to come
                    // back through the notification.
                    Toast.makeText(this, "Switch on \"Allow from this source\", then tap Install in the notification again.", Toast.LENGTH_LONG).show()
                    startActivity(Updater.unknownSourcesIntent(this))
                } else startActivity(Updater.installIntent(this, f))
            }
            else Toast.makeText(this, "The update file is gone. Open Avertyn to download it again.", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {}
        // Always reached, even after an error, so this invisible screen never stays open.
        finish()
    }
}
