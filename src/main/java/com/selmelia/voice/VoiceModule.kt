package com.selmelia.voice

import android.media.AudioAttributes
import android.media.MediaPlayer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Native audio playback for spoken answers. play() plays the given URL on a
 * native MediaPlayer (media usage, speech content) and resolves once the clip
 * ends, is stopped or fails.
 *
 * Resolve values: "ended" (finished) | "stopped" (cut short) | "error".
 */
class VoiceModule(rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {
  override fun getName(): String = "AvertynVoice"

  private var player: MediaPlayer? = null
  private var pending: Promise? = null

  private fun finish(how: String) {
    val p = pending
    // Cleared before resolving, so each promise resolves at most once.
    pending = null
    try { p?.resolve(how) } catch (_: Exception) {}
  }

  private fun release() {
    val m = player
    player = null
    try { m?.stop() } catch (_: Exception) {}
    try { m?.release() } catch (_: Exception) {}
  }

  @ReactMethod
  fun play(url: String, promise: Promise) {
    synchronized(this) {
      // A new clip supersedes any in-flight one.
      release()
      // Must run before pending is reassigned, or the previous caller's promise would never
      // resolve.
      finish("stopped")
      pending = promise
      try {
        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        mp.setDataSource(url)
        mp.setOnPreparedListener { it.start() }
        mp.setOnCompletionListener {
          synchronized(this) {
            // Only the current player may settle the pending promise, so a late callback from a
            // superseded player cannot resolve a newer clip's promise.
            if (player == it) {
              release()
              finish("ended")
            }
          }
        }
        mp.setOnErrorListener { it, _, _ ->
          synchronized(this) {
            if (player == it) {
              release()
              finish("error")
            }
          }
          // Returning true marks the error handled, so MediaPlayer does not also fire the
          // completion listener.
          true
        }
        mp.prepareAsync()
      } catch (_: Exception) {
        release()
        finish("error")
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    synchronized(this) {
      release()
      finish("stopped")
    }
    // Resolves true even when nothing was playing.
    promise.resolve(true)
  }

  override fun invalidate() {
    synchronized(this) {
      release()
      finish("stopped")
    }
    super.invalidate()
  }
}
