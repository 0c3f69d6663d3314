package com.selmelia.links

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** The JS seam for [Links]: take the held link, note which step handled it, and
 * read back the stored diagnostics. */
class LinksModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {

    override fun getName() = "AvertynLinks"

    /**
     * Building the module publishes the bridge context, so later offer() calls can emit the event
     * as well as holding the link.
     */
    init { Links.ctx = rc }

    @ReactMethod
    fun take(p: Promise) {
        // Resolves null when no link is held or it was already taken.
        p.resolve(Links.take())
    }

    @ReactMethod
    fun note(what: String) {
        Links.note(rc, what)
    }

    @ReactMethod
    fun diag(p: Promise) {
        p.resolve(Links.diag(rc))
    }

    // RN event-emitter bookkeeping; nothing to track here.
    @ReactMethod fun addListener(name: String) {}
    @ReactMethod fun removeListeners(n: Double) {}
}
