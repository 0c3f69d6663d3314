/*
 * Copies a bundled WAV into the stub server's files folder, serves it, and has the AvertynVoice
 * module play it by URL, each Rec's await giving that call's outcome. A play followed by a newer
 * play and a play cut off by stop both report "stopped", and stop's own Rec gets true.
 */
package com.selmelia.voice

import com.selmelia.*
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

/** AvertynVoice playing the stub server's clips. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  @Test fun play() {
    val root = Host.root()
    File("src/main/res/raw/bell_chat.wav").copyTo(root.resolve("files/clip.wav").toFile())
    Host.serve(root)
    ShadowMediaPlayer.setMediaInfoProvider(host.HttpClips)
    val v = Host.module<VoiceModule>("AvertynVoice")
    fun play(name: String) = Rec().also { v.play(RuntimeEnvironment.getApplication().getString(R.string.server_url) + "/files/$name", it) }
    val first = play("clip.wav")
    val second = play("clip.wav")
    val stop = Rec().also { v.stop(it) }
    assertEquals(listOf("stopped", "stopped", true), listOf(first, second, stop).map { it.await() })
    val whole = play("clip.wav")
    // A second of main-looper time lets the clip run out, so this assertion relies on the clip
    // lasting no longer than that; a missing file gives "error".
    ShadowLooper.idleMainLooper(1, SECONDS)
    assertEquals(listOf("ended", "error"), listOf(whole.await(), play("absent.wav").await()))
  }
}
