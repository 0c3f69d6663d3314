package com.selmelia.scan

import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Holds a file shared into Avertyn (ACTION_SEND of a PDF or image) until the
 * Scan tab claims it. The Uri is stashed here, the intent is rewritten to the
 * `avertyn://scan/shared` route, and the Scan screen [take]s it. One slot,
 * cleared on read — a second share simply supersedes an unclaimed one.
 */
object Share {
    /**
     * Volatile, because the launch intent and the Scan screen may run on different threads.
     */
    @Volatile private var pending: Uri? = null
    @Volatile private var pendingType: String? = null
    // A set of files sent together (ACTION_SEND_MULTIPLE), capped at 50.
    @Volatile private var many: List<Uri> = emptyList()

    /**
     * Inspect an incoming launch intent. For a single PDF/image ACTION_SEND,
     * stash it and return a scan-routed replacement; for an
     * ACTION_SEND_MULTIPLE, stash the list and route to `avertyn://scan/many`.
     * Anything else is returned unchanged.
     */
    fun accept(i: Intent?): Intent? {
        if (i == null) return i
        if (i.action == Intent.ACTION_SEND_MULTIPLE) {
            // Null entries are dropped, and the types of a batch are not checked.
            val uris: List<Uri> = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            )?.filterNotNull() ?: emptyList()
            // An empty batch leaves the intent unchanged and keeps any earlier batch.
            if (uris.isEmpty()) return i
            // A batch of 70 keeps the first 50, and the rest are dropped silently.
            synchronized(this) { many = uris.take(50) }
            return Intent(Intent.ACTION_VIEW, Uri.parse("avertyn://scan/many"))
        }
        if (i.action != Intent.ACTION_SEND) return i
        val type = i.type ?: ""
        // A missing MIME type becomes "" and is rejected.
        if (type != "application/pdf" && !type.startsWith("image/")) return i
        val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM)
        if (uri == null) return i
        // This replaces any unclaimed single share, but a stashed batch is left in place.
        synchronized(this) { pending = uri; pendingType = type } // take() claims under the same lock
        return Intent(Intent.ACTION_VIEW, Uri.parse("avertyn://scan/shared"))
    }

    /** Claim the stashed single file (and clear it); null if nothing is pending. */
    @Synchronized fun take(): Pair<Uri, String>? {
        val u = pending ?: return null
        val t = pendingType ?: ""
        // Clearing makes each share claimable once, so a second take() returns null.
        pending = null; pendingType = null
        return u to t
    }

    /** Claim the stashed multi-file share (empty unless a batch was sent). */
    @Synchronized fun takeMany(): List<Uri> { val m = many; many = emptyList(); return m }
}
