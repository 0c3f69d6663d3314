/*
 * Sets up the React Native host and the app-wide background services when the process starts.
 * reactNativeHost loads the "index" bundle with Hermes, the old architecture and developer support
 * off, and reactHost is built from that same host. onCreate installs crash reporting, initialises
 * SoLoader, then starts each scheduler inside its own try.
 */
package com.selmelia

import android.app.Application
import android.content.Context
import com.selmelia.alerts.Alerts
import com.selmelia.crash.CrashReport
import com.selmelia.updates.Updater
import com.selmelia.updates.UpdaterPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // UpdaterPackage is added on top of the autolinked packages rather than replacing
              // them.
              add(UpdaterPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Runs before SoLoader and the schedulers. Even a Throwable is swallowed here, so startup goes
    // on.
    try { CrashReport.install(this) } catch (_: Throwable) {}
    SoLoader.init(this, false)
    // Background setup is best-effort; a failure in one must not block the others.
    try { Updater.schedule(this) } catch (_: Exception) {}
    try { Alerts.schedule(this) } catch (_: Exception) {}
    try { com.selmelia.push.Push.init(this) } catch (_: Exception) {}
  }
}
