package com.selmelia

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.selmelia.updates.UpdaterPackage
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** What JS would do: the app's modules on a React context, and promises that record. */
object Host {
  lateinit var rc: ReactApplicationContext
  fun modules(): Map<String, NativeModule> {
    rc = ReactApplicationContext(RuntimeEnvironment.getApplication())
    return UpdaterPackage().createNativeModules(rc).associateBy { it.name }
  }
  @Suppress("UNCHECKED_CAST") fun <T> module(name: String): T = modules()[name] as T
  /** Starts the stub server over root on server_url's port, stopping the one started before (kept
   *  in the system properties, which every Robolectric sandbox shares). */
  fun serve(root: Path): server.StubServer {
    (System.getProperties()["stub.server"] as? Runnable)?.run()
    val port = URI(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port
    return server.StubServer.start(port, root).also { System.getProperties()["stub.server"] = Runnable { it.stop() } }
  }
  /** A fresh copy of stubs/server/root that a test may edit. */
  fun root(): Path = Files.createTempDirectory("root").also { File("stubs/server/root").copyRecursively(it.toFile()) }
}

class Rec : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  /** Waits (idling the main looper) until the promise settles; returns the value. */
  fun await(seconds: Long = 20): Any? {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done.await(20, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      check(System.currentTimeMillis() < end) { "promise never settled" }
    }
    return value
  }
  val rejected get() = code != null
  override fun resolve(v: Any?) { value = v; done.countDown() }
  private fun fail(c: String?, m: String?) { code = c ?: "E"; message = m; done.countDown() }
  override fun reject(c: String, m: String?) = fail(c, m)
  override fun reject(c: String, t: Throwable?) = fail(c, t?.message)
  override fun reject(c: String, m: String?, t: Throwable?) = fail(c, m)
  override fun reject(t: Throwable) = fail("E", t.message)
  override fun reject(t: Throwable, u: WritableMap) = fail("E", t.message)
  override fun reject(c: String, u: WritableMap) = fail(c, null)
  override fun reject(c: String, t: Throwable?, u: WritableMap) = fail(c, t?.message)
  override fun reject(c: String, m: String?, u: WritableMap) = fail(c, m)
  override fun reject(c: String?, m: String?, t: Throwable?, u: WritableMap?) = fail(c, m)
  @Deprecated("") override fun reject(m: String) = fail("E", m)
}
