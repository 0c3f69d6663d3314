/*
 * Provides a Quick Settings tile that launches MainActivity on the scan deep link, collapsing the
 * panel. On a locked device it asks for an unlock before launching.
 */
package com.selmelia.scan

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

// A Quick Settings tile that opens the camera scanner (avertyn://scan/camera),
// and asks to unlock first if the device is locked.
class ScanTileService : TileService() {
    override fun onStartListening() {
        // The tile is reset to inactive whenever the panel starts listening. Nothing here ever
        // marks it active.
        qsTile?.apply { state = Tile.STATE_INACTIVE; updateTile() }
    }

    override fun onClick() {
        // Builds an explicit intent aimed at MainActivity in this package, so no other app can
        // handle the deep link.
        val go: () -> Unit = {
            val deep = Intent(Intent.ACTION_VIEW, Uri.parse("avertyn://scan/camera"))
                .setPackage(packageName).setClassName(packageName, "com.selmelia.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the tile must launch through a PendingIntent. The fixed request code
                // with FLAG_UPDATE_CURRENT reuses a single immutable slot.
                startActivityAndCollapse(PendingIntent.getActivity(
                    this, 7320, deep,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            } else {
                @Suppress("DEPRECATION") startActivityAndCollapse(deep)
            }
        }
        // When locked, go runs only after unlockAndRun has had the user unlock.
        if (isLocked) unlockAndRun { go() } else go()
    }
}
