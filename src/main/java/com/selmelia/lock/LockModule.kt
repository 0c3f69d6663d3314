package com.selmelia.lock

import android.content.Intent
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.selmelia.MainActivity
import com.selmelia.updates.SelfInstall
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom

/** Biometric gate: is the person holding this phone its owner? Face, fingerprint
 * and the phone's own PIN are all accepted, so the OS picks whichever this phone has. */
class LockModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {

    override fun getName() = "AvertynLock"

    // Biometrics OR the phone PIN.
    private val auths = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    @ReactMethod
    fun status(promise: Promise) {
        // Any other result, such as a required security update, becomes "unavailable".
        val state = when (BiometricManager.from(rc).canAuthenticate(auths)) {
            BiometricManager.BIOMETRIC_SUCCESS -> "ok"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
            else -> "unavailable"
        }
        promise.resolve(state)
    }

    /**
     * Holds the promise of the prompt on screen. While it is set, another authenticate resolves
     * false.
     */
    @Volatile private var inFlight: Promise? = null

    @ReactMethod
    fun authenticate(title: String, promise: Promise) {
        // The prompt needs a FragmentActivity, not just the context.
        val activity = currentActivity as? FragmentActivity
        // This also rejects when the current activity isn't a FragmentActivity.
        if (activity == null) {
            promise.reject("lock", "App not in the foreground")
            return
        }
        // A second ask while a prompt is already up, or once the activity's state is
        // saved, is settled as a plain "no" instead of stacking another prompt.
        activity.runOnUiThread {
            // The check and the set of inFlight both run on the UI thread, so two asks can't both
            // pass. Once state is saved, showing the prompt's fragment would fail.
            if (inFlight != null || activity.supportFragmentManager.isStateSaved) {
                promise.resolve(false); return@runOnUiThread
            }
            inFlight = promise
            try {
                // One answer out per prompt.
                var done = false
                BiometricPrompt(
                    activity, ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // The promise is settled once, even if the prompt reports more than
                            // one result.
                            if (done) return; done = true
                            inFlight = null; promise.resolve(true)
                        }
                        override fun onAuthenticationError(code: Int, msg: CharSequence) {
                            if (done) return; done = true
                            // Cleared before settling, so the next authenticate can show a prompt.
                            inFlight = null
                            // User backed out or the prompt was cancelled — a clean "no", not an error.
                            if (code == BiometricPrompt.ERROR_USER_CANCELED ||
                                code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                code == BiometricPrompt.ERROR_CANCELED) promise.resolve(false)
                            else promise.reject("lock", msg.toString())
                        }
                    },
                ).authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle("Use your fingerprint, face or phone PIN")
                        .setAllowedAuthenticators(auths)
                        .build(),
                )
                SelfInstall.externalOpened()
            } catch (e: Exception) {
                // Without this, a prompt that failed to start would turn every later ask into
                // false.
                inFlight = null
                promise.reject("lock", e.message ?: "Couldn't start the lock screen", e)
            }
        }
    }

    // ── Secure store ────────────────────────────────────────────
    // EncryptedSharedPreferences, keyed by the Android Keystore, for strings that
    // shouldn't sit in plaintext storage.

    @Volatile private var securePrefs: SharedPreferences? = null
    private val secureLock = Any()

    private fun open(): SharedPreferences {
        // This alias and the "avertyn_secure" name must match the ones wiped in secure()'s
        // recovery path.
        val master = MasterKey.Builder(rc, "avertyn_secure_master")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            rc, "avertyn_secure", master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Fast path reads the volatile field without locking. The lock makes the first open, and any
     * wipe, run once.
     */
    private fun secure(): SharedPreferences {
        securePrefs?.let { return it }
        return synchronized(secureLock) {
            // Recovery discards every stored value. A second failure in open() is not caught, so
            // it reaches the caller, which rejects its promise.
            securePrefs ?: (try {
                open()
            } catch (e: Exception) {
                // The store can't be opened (e.g. its key is gone): wipe the store and
                // its master key, then start clean.
                rc.deleteSharedPreferences("avertyn_secure")
                try {
                    KeyStore.getInstance("AndroidKeyStore").apply {
                        load(null); deleteEntry("avertyn_secure_master")
                    }
                } catch (ignored: Exception) {}
                open()
            }).also { securePrefs = it }
        }
    }

    @ReactMethod
    fun allowCapture(minutes: Int, promise: Promise) {
        val activity = currentActivity
        // With no activity the deadline is left unchanged.
        if (activity == null) { promise.reject("no_activity", "Avertyn isn't on screen."); return }
        // Minutes are clamped to 0..30. For example, 10 gives 600,000 ms. Zero or negative
        // switches capture off at once.
        val ttl = (minutes.coerceIn(0, 30) * 60 * 1000L)
        MainActivity.captureUntil = if (ttl > 0) System.currentTimeMillis() + ttl else 0L
        // Snapshot of this call's deadline. The timer resets only if no later call has replaced
        // it.
        val until = MainActivity.captureUntil
        activity.runOnUiThread {
            MainActivity.applyCapture(activity)
            if (ttl > 0) {
                // Fires 250 ms after the deadline, so capture is never switched off early.
                activity.window.decorView.postDelayed({
                    if (MainActivity.captureUntil == until) {
                        MainActivity.captureUntil = 0L
                        MainActivity.applyCapture(activity)
                    }
                }, ttl + 250)
            }
        }
        // Resolves the deadline in epoch ms, or 0 when capture was switched off.
        promise.resolve(until.toDouble())
    }

    @ReactMethod fun rotationDone() {
        MainActivity.hideRotationCover()
    }
    @ReactMethod fun rotationDoneFor(land: Boolean) { MainActivity.rotationDoneFor(land) }
    @ReactMethod fun bottomCard(on: Boolean) { MainActivity.showBottomCard(on) }
    @ReactMethod fun navSpace(p: Promise) { p.resolve(MainActivity.navBottomDp.toDouble()) }

    /** Open the phone's mail client. Resolves false if it couldn't be opened. */
    @ReactMethod
    fun openMailApp(promise: Promise) {
        try {
            val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // NEW_TASK is needed because this starts from the application context. With no mail
            // app the call throws and the promise resolves false.
            reactApplicationContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) { promise.resolve(false) }
    }

    // ── Start cover ─────────────────────────────────────────────
    @ReactMethod fun startCover(on: Boolean) { MainActivity.showStartCover(on) }

    // ── Edge strips ─────────────────────────────────────────────
    @ReactMethod fun edgeTile(dp: Double) { MainActivity.edgeTile(dp.toFloat()) }

    @ReactMethod fun edgeRail(dp: Double) { MainActivity.edgeRail(dp.toFloat()) }

    // The measured hole the screen side should treat as its notch (dp).
    @ReactMethod fun edgeHole(promise: Promise) { promise.resolve(Arguments.createMap().apply {
        putDouble("top", MainActivity.holeTopDp.toDouble())
        putDouble("bottom", MainActivity.holeBottomDp.toDouble())
        putDouble("reach", MainActivity.holeReachDp.toDouble())
        putDouble("clear", MainActivity.holeClearDp.toDouble())
    }) }

    // The live capture-allowance expiry, ms epoch (0 = off).
    @ReactMethod fun captureStatus(promise: Promise) {
        val end = MainActivity.captureUntil
        // An expired deadline reads as 0 even before the timer has cleared it.
        promise.resolve(if (System.currentTimeMillis() < end) end.toDouble() else 0.0)
    }

    /** Make a one-time handoff secret: 32 random bytes as hex, plus the hex
     *  SHA-256 of that hex string as its id. */
    @ReactMethod fun handoffSecret(promise: Promise) {
        try {
            val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // Formatter treats a negative Byte as unsigned, so each byte is exactly two chars. For
            // example, -1 gives "ff" and 10 gives "0a".
            fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
            // The id hashes the 64-char hex text, not the raw 32 bytes. Both secret and id are 64
            // hex chars.
            val id = hex(MessageDigest.getInstance("SHA-256").digest(hex(secret).toByteArray()))
            promise.resolve(Arguments.createMap().apply {
                putString("secret", hex(secret)); putString("id", id)
            })
        } catch (e: Exception) { promise.reject("handoff", e.message ?: "Couldn't start", e) }
    }

    // commit() not apply(), so the write has landed before the promise resolves.
    // Off the JS thread, since Keystore access can block.
    @ReactMethod fun setSecure(key: String, value: String, promise: Promise) {
        // Each call runs on its own thread. secure() serialises the first open among them.
        Thread {
            try { secure().edit().putString(key, value).commit(); promise.resolve(true) }
            catch (e: Exception) { promise.reject("secure", e.message ?: "Couldn't store securely", e) }
        }.start()
    }
    @ReactMethod fun getSecure(key: String, promise: Promise) {
        Thread {
            // Resolves null when the key is absent.
            try { promise.resolve(secure().getString(key, null)) }
            catch (e: Exception) { promise.reject("secure", e.message ?: "Couldn't read secure storage", e) }
        }.start()
    }
    @ReactMethod fun removeSecure(key: String, promise: Promise) {
        Thread {
            try { secure().edit().remove(key).commit(); promise.resolve(true) }
            catch (e: Exception) { promise.reject("secure", e.message ?: "Couldn't clear secure storage", e) }
        }.start()
    }
}
