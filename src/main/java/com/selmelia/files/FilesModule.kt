package com.selmelia.files

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.core.content.FileProvider

import com.selmelia.scan.Share
import com.selmelia.updates.SelfInstall
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

// Picking documents (one or many) through the system picker, describing them, streaming them to an
// endpoint, downloading for in-app viewing and keeping offline copies. Both pickers mark
// external-opened BEFORE launching the system picker, which leaves the app.
class FilesModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {
  private var pending: Promise? = null
  private val REQ_PICK = 7201
  private var pendingMany: Promise? = null
  private val REQ_MANY = 7202

  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
      // Multi-pick results are handled and returned here; results for any code other than the two
      // picker codes are ignored.
      if (requestCode == REQ_MANY) {
        // The promise is cleared before it is settled, so a repeated result for this code returns
        // early.
        val p = pendingMany ?: return; pendingMany = null
        val arr = Arguments.createArray()
        if (resultCode == Activity.RESULT_OK && data != null) {
          try {
            val clip = data.clipData
            if (clip != null) {
              for (i in 0 until clip.itemCount) {
                val uri = clip.getItemAt(i)?.uri ?: continue
                arr.pushMap(describe(uri))
              }
            } else data.data?.let { arr.pushMap(describe(it)) }
          } catch (e: Exception) { p.reject("files", "Couldn't read those files.", e); return }
        }
        p.resolve(arr); return
      }
      if (requestCode != REQ_PICK) return
      val p = pending ?: return; pending = null
      val uri: Uri? = data?.data
      // A cancelled single pick resolves null rather than rejecting.
      if (resultCode != Activity.RESULT_OK || uri == null) { p.resolve(null); return }
      try {
        // These defaults stay when the provider gives no name or size; -1 means unknown size.
        var name = "document"; var size = -1L
        rc.contentResolver.query(uri, null, null, null, null)?.use { c ->
          if (c.moveToFirst()) {
            // getColumnIndex gives -1 when the column is absent, so both the index and null are
            // checked.
            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
            val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
          }
        }
        val map = Arguments.createMap()
        map.putString("uri", uri.toString())
        map.putString("name", name)
        map.putString("mime", rc.contentResolver.getType(uri) ?: "application/octet-stream")
        // Bridge numbers are doubles; a Long size is exact up to 2^53, and -1 passes through.
        map.putDouble("size", size.toDouble())
        p.resolve(map)
      } catch (e: Exception) { p.reject("files", "Couldn't read that file.", e) }
    }
  }

  init { rc.addActivityEventListener(listener) }

  // A uri → { uri, name, mime, size } — used for the many-file picker and shared files.
  private fun describe(uri: Uri): WritableMap {
    val map = Arguments.createMap()
    var name = "document"; var size = -1L
    try {
      rc.contentResolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
          val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
          val si = c.getColumnIndex(OpenableColumns.SIZE); if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
        }
      }
    } catch (_: Exception) {}
    map.putString("uri", uri.toString())
    map.putString("name", name)
    // Any failure in getType falls back to application/octet-stream.
    map.putString("mime", try { rc.contentResolver.getType(uri) } catch (_: Exception) { null } ?: "application/octet-stream")
    map.putDouble("size", size.toDouble())
    return map
  }

  @ReactMethod
  fun pick(promise: Promise) {
    val activity = currentActivity ?: run { promise.reject("files", "App not in the foreground"); return }
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")                                  // any openable file
      // The promise is stored before launching so the result always finds it; it is cleared if the
      // launch throws.
      pending = promise
      SelfInstall.externalOpened()
      activity.startActivityForResult(intent, REQ_PICK)
    } catch (e: Exception) { pending = null; promise.reject("files", "Couldn't open files.", e) }
  }

  // Pick several at once → Promise<[{uri,name,mime,size}]>. Cancelled → an empty array.
  // Same foreground guard + external-opened mark as the single pick.
  @ReactMethod
  fun pickMany(promise: Promise) {
    val activity = currentActivity ?: run { promise.reject("files", "App not in the foreground"); return }
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*")
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      pendingMany = promise
      SelfInstall.externalOpened()
      activity.startActivityForResult(intent, REQ_MANY)
    } catch (e: Exception) { pendingMany = null; promise.reject("files", "Couldn't open files.", e) }
  }

  // Pop + return the files another app shared with us; [] when there are none.
  @ReactMethod
  fun shared(promise: Promise) {
    val arr = Arguments.createArray()
    // A failure part way through keeps the files already described and still resolves.
    try { for (uri in Share.takeMany()) arr.pushMap(describe(uri)) } catch (_: Exception) {}
    promise.resolve(arr)
  }

  // The head (first `max` bytes) of an opened file, as an ISO-8859-1 string (one char per byte).
  // Hard-capped to bound the read.
  @ReactMethod
  fun head(uriStr: String, max: Int, promise: Promise) {
    thread {
      try {
        // A max of 0 becomes 1 and 5_000_000 becomes 2_000_000.
        val limit = max.coerceIn(1, 2_000_000)
        val buf = ByteArrayOutputStream(); val chunk = ByteArray(64 * 1024); var left = limit
        // If the resolver returns no stream, this resolves an empty string.
        rc.contentResolver.openInputStream(Uri.parse(uriStr))?.use { input ->
          while (left > 0) {
            // Reads at most what is left, so the total never passes limit; with a limit of 100_000
            // this reads 65_536, then up to 34_464. A count of zero or less ends the loop.
            val n = input.read(chunk, 0, minOf(chunk.size, left)); if (n <= 0) break
            buf.write(chunk, 0, n); left -= n
          }
        }
        // ISO-8859-1 maps each byte 0–255 to exactly one char, so JS gets every byte back with
        // charCodeAt.
        promise.resolve(String(buf.toByteArray(), Charsets.ISO_8859_1))
      } catch (e: Exception) { promise.reject("files", "Couldn't read the file.", e) }
    }
  }

  // Stream an opened file straight to `url` as a chunked POST with the given headers — the bytes go
  // ContentResolver → OutputStream in one copy and never cross into the JS heap. Resolves
  // { status, body } with the server's reply.
  @ReactMethod
  fun upload(uriStr: String, url: String, headers: ReadableMap, promise: Promise) {
    thread {
      // If setup fails no connection exists, so this rejects and returns without disconnecting.
      val conn = try {
        (URL(url).openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"; doOutput = true
          connectTimeout = 20_000; readTimeout = 120_000
          setChunkedStreamingMode(64 * 1024)     // no need to know the size up front; works for big files
          val it = headers.keySetIterator()
          // Setting the same key again replaces the earlier value.
          while (it.hasNextKey()) { val k = it.nextKey(); setRequestProperty(k, headers.getString(k)) }
        }
      } catch (e: Exception) { promise.reject("files", e.message ?: "Upload failed.", e); return@thread }
      try {
        // One bounded stream copy — the document bytes never touch the JS heap.
        rc.contentResolver.openInputStream(Uri.parse(uriStr))?.use { input ->
          conn.outputStream.use { out -> input.copyTo(out, 64 * 1024) }
        } ?: throw IllegalStateException("Couldn't open the file.")
        // The status is read only after the output stream is closed, which ends the chunked
        // request.
        val status = conn.responseCode
        // A non-2xx reply resolves with its status rather than rejecting; a missing error stream
        // gives an empty body.
        val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
          ?.bufferedReader()?.use { it.readText() } ?: ""
        promise.resolve(Arguments.createMap().apply { putInt("status", status); putString("body", body) })
      } catch (e: Exception) {
        promise.reject("files", e.message ?: "Upload failed.", e)
      } finally {
        conn.disconnect()
      }
    }
  }

  // Strip a name to filename-safe chars (at most 150; empty → "document").
  private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(150).ifEmpty { "document" }

  // Download `url` into the app cache (cache/docs) so it can be viewed in-app; resolves { path }
  // with the file's absolute path.
  @ReactMethod
  fun fetch(url: String, name: String, promise: Promise) {
    thread {
      try {
        val dir = File(rc.cacheDir, "docs")
        dir.mkdirs()
        // The prior files are deleted before the download, so they are gone even if this fetch
        // fails.
        dir.listFiles()?.forEach { it.delete() }        // a fresh fetch replaces any prior one
        // For example "My report (v2).pdf" is saved as "My_report_v2_.pdf".
        val out = File(dir, safe(name))
        val conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 20000; readTimeout = 120000 }
        try {
          // Throwing inside the try still disconnects in the finally below.
          if (conn.responseCode !in 200..299) throw IllegalStateException("Download failed (${conn.responseCode}).")
          conn.inputStream.use { ins -> out.outputStream().use { ws -> ins.copyTo(ws, 64 * 1024) } }
        } finally { conn.disconnect() }
        promise.resolve(Arguments.createMap().apply { putString("path", out.absolutePath) })
      } catch (e: Exception) {
        promise.reject("files", e.message ?: "Download failed.", e)
      }
    }
  }

  // Open a file in an external app through a chooser, via a content:// URI + temporary read grant.
  // Marks external-open before leaving the app.
  @ReactMethod
  fun open(path: String, mime: String, promise: Promise) {
    val activity = currentActivity ?: run { promise.reject("files", "App not in the foreground"); return }
    try {
      // The authority is the package name plus ".updates"; any failure here rejects with the
      // message below.
      val uri = FileProvider.getUriForFile(rc, rc.packageName + ".updates", File(path))
      val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime.ifEmpty { "*/*" }).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      SelfInstall.externalOpened()
      activity.startActivity(Intent.createChooser(intent, "Open with"))
      // Resolves once the chooser is started, not when another app opens the file.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("files", "No app on this phone can open this file type.", e)
    }
  }

  // ── Offline kept files ────────────────────────────────────────────────────────────────────────
  // Kept files live under cache/offline, one folder per key; folders older than keepMs are pruned.
  private val offlineDir: File get() = File(rc.cacheDir, "offline").also { it.mkdirs() }
  /**
   * 24 × 60 × 60 × 1000 = 86_400_000 ms.
   */
  private val keepMs = 24L * 60 * 60 * 1000

  // Age out old kept files (each kept file lives in its own key-folder; age is the folder's mtime).
  // Run before keep/kept.
  private fun prune() {
    val now = System.currentTimeMillis()
    offlineDir.listFiles()?.forEach { d -> if (now - d.lastModified() > keepMs) d.deleteRecursively() }
  }

  // Download `url` into a kept file at offline/<key>/<name>, replacing anything kept under that key,
  // entirely natively so no byte crosses into the JS heap. Promise<{ path, size }>.
  @ReactMethod
  fun keep(url: String, key: String, name: String, promise: Promise) {
    thread {
      // Held outside the try so the finally can disconnect after a failed status check.
      var conn: HttpURLConnection? = null
      try {
        prune()
        // The folder is named by safe(key), so keys that reduce to the same string share a folder;
        // "a/b" and "a b" both become "a_b".
        val dir = File(offlineDir, safe(key)).apply { deleteRecursively(); mkdirs() }
        val out = File(dir, safe(name))
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 20000; readTimeout = 120000 }
        conn = c
        if (c.responseCode !in 200..299) throw IllegalStateException("Download failed (${c.responseCode}).")
        c.inputStream.use { ins -> out.outputStream().use { ws -> ins.copyTo(ws, 64 * 1024) } }
        // Touching the folder after the copy restarts its 24-hour clock and sets its place in the
        // newest-first order of kept().
        dir.setLastModified(System.currentTimeMillis())
        val map = Arguments.createMap()
        map.putString("path", out.absolutePath)
        map.putDouble("size", out.length().toDouble())
        promise.resolve(map)
      } catch (e: Exception) { promise.reject("files", e.message ?: "Download failed.", e) }
      finally { conn?.disconnect() }
    }
  }

  // The kept files (newest first) → [{ key, name, path, size, at }]. `at` = the key-folder's
  // last-modified epoch-ms.
  @ReactMethod
  fun kept(promise: Promise) {
    thread {
      val arr = Arguments.createArray()
      try {
        prune()
        offlineDir.listFiles()?.sortedByDescending { it.lastModified() }?.forEach { dir ->
          val f = dir.listFiles()?.firstOrNull { it.isFile } ?: return@forEach
          val m = Arguments.createMap()
          m.putString("key", dir.name); m.putString("name", f.name); m.putString("path", f.absolutePath)
          m.putDouble("size", f.length().toDouble()); m.putDouble("at", dir.lastModified().toDouble())
          arr.pushMap(m)
        }
      } catch (e: Exception) {}
      promise.resolve(arr)
    }
  }

  // Read a kept file as base64 (no wrap); only paths inside the offline dir are allowed.
  @ReactMethod
  fun readBase64(path: String, promise: Promise) {
    thread {
      try {
        val f = File(path)
        // Canonical paths resolve ".." and symlinks before the prefix test, so a path that only
        // looks as if it sits under offline is compared by where it really points. The separator
        // keeps a sibling such as cache/offline2 out.
        if (!f.canonicalPath.startsWith(offlineDir.canonicalPath + File.separator)) throw IllegalStateException("Not a kept file.")
        // Refuse to read a too-large file (over 15 MiB) into a base64 String on the bridge.
        if (f.length() > 15_728_640L) throw IllegalStateException("This file is too large to open without a signal.")
        promise.resolve(android.util.Base64.encodeToString(f.readBytes(), android.util.Base64.NO_WRAP))
      } catch (e: Exception) {
        // A missing / unreadable file rejects rather than resolving an empty string.
        promise.reject("files", e.message ?: "Couldn't read the file.", e)
      }
    }
  }

  @ReactMethod
  fun clearCache(promise: Promise) {
    try {
      File(rc.cacheDir, "docs").deleteRecursively()
      File(rc.cacheDir, "scan").deleteRecursively()
      File(rc.cacheDir, "offline").deleteRecursively()
      promise.resolve(true)
    } catch (e: Exception) { promise.resolve(false) }
  }

  // ── Save to device ────────────────────────────────────────────────────────────────────────────
  // Copy a file into Downloads so it can be opened in another app: public Downloads via MediaStore
  // on Android Q+, the app's own external Downloads folder before that.
  @ReactMethod
  fun save(path: String, name: String, mime: String, promise: Promise) {
    thread {
      val src = File(path)
      try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          // The app-specific external folder needs no storage permission.
          val dir = rc.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: throw IllegalStateException("No storage.")
          val out = File(dir, safe(name))
          // A file of the same safe name is replaced.
          src.copyTo(out, overwrite = true)
          promise.resolve(Arguments.createMap().apply { putString("where", "Android/data/com.selmelia/files/Download") })
          return@thread
        }
        val resolver = rc.contentResolver
        val values = ContentValues().apply {
          // This path uses the raw name, while the pre-Q path uses safe(name).
          put(MediaStore.MediaColumns.DISPLAY_NAME, name)
          put(MediaStore.MediaColumns.MIME_TYPE, mime.ifEmpty { "application/octet-stream" })
          // IS_PENDING = 1 hides the new Downloads entry from other apps until it is cleared after
          // the copy.
          put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
          ?: throw IllegalStateException("Couldn't save to Downloads.")
        try {
          resolver.openOutputStream(uri)?.use { out -> src.inputStream().use { it.copyTo(out) } }
            ?: throw IllegalStateException("Couldn't save to Downloads.")
          // The same values object is reused, so it is cleared first and the update touches only
          // IS_PENDING.
          values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
          resolver.update(uri, values, null, null)
        } catch (e: Exception) {
          // Fail CLOSED on a partial write — no 0-byte/half file left in Downloads.
          try { resolver.delete(uri, null, null) } catch (_: Exception) {}
          throw e
        }
        promise.resolve(Arguments.createMap().apply { putString("where", "Downloads") })
      } catch (e: Exception) {
        promise.reject("files", e.message ?: "Couldn't save the file.", e)
      }
    }
  }

  /**
   * The name JS uses to reach this module.
   */
  override fun getName() = "AvertynFiles"

  companion object {
    // Delete the downloaded doc cache (cache/docs). Safe to call statically.
    fun clearDocs(ctx: Context) {
      // Any failure is ignored.
      try { File(ctx.cacheDir, "docs").deleteRecursively() } catch (_: Exception) {}
    }
  }
}
