package com.selmelia.notify

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/*
 * React Native bridge to Notify: chimes, ring voices and the hub
 * notification prefs. Each call resolves true on success, false on error.
 */
class NotifyModule(private val rc: ReactApplicationContext) :
  ReactContextBaseJavaModule(rc) {

  override fun getName() = "AvertynNotify"

  @ReactMethod
  fun play(name: String, volume: Double, promise: Promise) {
    try {
      // Resolves true even when the name is unknown, because play then returns silently.
      Notify.play(rc.applicationContext, name, volume.toFloat())
      promise.resolve(true)
    } catch (e: Exception) { promise.resolve(false) }
  }

  /** The reminder's assigned voice plays on the ringtone stream, looping if asked. */
  @ReactMethod
  fun ringStart(name: String, loop: Boolean, promise: Promise) {
    // Resolves true when no voice is found too. A data source or prepare failure resolves false.
    try { Notify.ringStart(rc.applicationContext, name, loop); promise.resolve(true) }
    catch (e: Exception) { promise.resolve(false) }
  }

  /** Stops the ring voice, if one plays. */
  @ReactMethod
  fun ringStop(promise: Promise) {
    try { Notify.ringStop(); promise.resolve(true) }
    catch (e: Exception) { promise.resolve(false) }
  }

  /** Saves the notification prefs and rebuilds the hub channels. */
  @ReactMethod
  fun setPrefs(json: String, promise: Promise) {
    try {
      // Prefs are saved first because ensureChannels reads them back.
      Notify.savePrefs(rc.applicationContext, json)
      Notify.ensureChannels(rc.applicationContext)
      promise.resolve(true)
    } catch (e: Exception) { promise.resolve(false) }
  }
}
