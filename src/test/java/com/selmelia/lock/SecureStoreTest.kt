/*
 * Checks that a value stored with setSecure is read back by a fresh module, that the preferences
 * XML on disk holds neither the value nor the key name, and that after removeSecure the first
 * module also reads null.
 */
package com.selmelia.lock

import com.selmelia.Host
import com.selmelia.Rec
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
  @Test fun secureValuesRoundTripEncrypted() {
    val lock = Host.module<LockModule>("AvertynLock")
    fun call(f: (Rec) -> Unit) = Rec().also(f).await()
    assertEquals(true, call { lock.setSecure("session", "hunter2-secret", it) })
    // A fresh module opens the store from disk with the keystore's key.
    val again = Host.module<LockModule>("AvertynLock")
    assertEquals("hunter2-secret", call { again.getSecure("session", it) })
    val xml = File(RuntimeEnvironment.getApplication().dataDir, "shared_prefs/avertyn_secure.xml").readText()
    // The check covers the key name "session" as well, so plain key names in the file would fail
    // it, not only plain values.
    assertFalse(xml, "hunter2" in xml || "session" in xml)
    call { again.removeSecure("session", it) }
    assertNull(call { lock.getSecure("session", it) })
  }
}
