/*
 * Exercises the lock module against Robolectric's biometric prompt, biometric manager and package
 * manager. It covers status and authenticate outcomes, a generated handoff secret with its SHA-256
 * id, and whether a mail app can be opened.
 */
package com.selmelia.lock

import android.content.*
import android.content.Intent.*
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
import com.facebook.react.bridge.ReadableMap
import com.selmelia.*
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowBiometricPrompt.*

/** AvertynLock; the phone's prompt and apps are Robolectric's. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
  private val lock = Host.module<LockModule>("AvertynLock")
  private fun ask(f: (Rec) -> Unit) = Rec().also { f(it); it.await() }

  @Test fun statusAndAuthenticate() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Host.rc.onHostResume(a)
    assertEquals("ok", ask { lock.status(it) }.value)
    // Idling the main looper lets the prompt's session start before the test answers it.
    fun prompt() = Rec().also { lock.authenticate("Unlock", it); ShadowLooper.idleMainLooper() }
    val ok = prompt()
    assertEquals(false, ask { lock.authenticate("Again", it) }.value)   // one prompt at a time
    authenticateCurrentSessionSuccessfully()
    assertEquals(true, ok.await())
    // A cancelled prompt resolves false rather than rejecting.
    assertEquals(false, prompt().also { cancelCurrentSession() }.await())
    val locked = prompt().also { authenticateCurrentSessionWithError(BIOMETRIC_ERROR_LOCKOUT, "Locked") }
    // A lockout error rejects with code lock, unlike a cancel.
    assertEquals("lock", locked.apply { await() }.code)
    // Once the manager says it cannot authenticate, status reads no_hardware.
    Shadow.extract<ShadowBiometricManager>(a.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    assertEquals("no_hardware", ask { lock.status(it) }.value)
  }

  @Test fun handoffSecret() {
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    val m = ask { lock.handoffSecret(it) }.value as ReadableMap
    val s = m.getString("secret")!!
    // The secret is 64 characters long, and its id is the lowercase hex SHA-256 of the secret's
    // bytes.
    assertEquals(listOf(64, hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))), listOf(s.length, m.getString("id")))
  }

  @Test fun openMailApp() {
    val app = RuntimeEnvironment.getApplication()
    // With activity checking on, starting an intent that no installed activity resolves fails, so
    // openMailApp resolves false at first.
    shadowOf(app).checkActivities(true)
    assertEquals(false, ask { lock.openMailApp(it) }.value)
    val mail = ComponentName("m", "m.Mail")
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(mail)
      addIntentFilterForActivity(mail, IntentFilter(ACTION_MAIN).apply { listOf(CATEGORY_LAUNCHER, CATEGORY_APP_EMAIL, CATEGORY_DEFAULT).forEach(::addCategory) })
    }
    assertEquals(true, ask { lock.openMailApp(it) }.value)
    // The started intent reaches the mail app through a selector that carries CATEGORY_APP_EMAIL.
    assertTrue(shadowOf(app).nextStartedActivity.selector!!.hasCategory(CATEGORY_APP_EMAIL))
  }
}
