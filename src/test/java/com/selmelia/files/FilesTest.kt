/*
 * Drives the files module through Robolectric: picking documents, reading a capped head, uploading
 * and fetching against the server Host.serve starts, keeping offline copies, clearing the cache
 * and saving to Downloads. The module reads content from the Docs provider, which maps each
 * content URI's last path segment to a file under its dir. doc registers that provider and writes
 * the bytes, and call hands the module a Rec and waits on it. picked plays the system picker by
 * answering the activity the module started for a result.
 */
package com.selmelia.files

import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import com.facebook.react.bridge.*
import com.selmelia.*
import host.PhoneRunner
import java.io.File
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The picker's app, and the system's MediaStore: content://<authority>/<name> is dir/<name>. */
class Docs : ContentProvider() {
  /**
   * dir is looked up on every use, so it follows the current application and is created when
   * missing. vals keeps a copy of what insert was given, and later updates are merged into it.
   */
  companion object { val dir get() = File(RuntimeEnvironment.getApplication().filesDir, "docs").apply { mkdirs() }; var vals: ContentValues? = null }
  private fun f(u: Uri) = File(dir, u.lastPathSegment!!)
  override fun onCreate() = true
  /**
   * _size comes from the size query parameter when one is present, so a test can report a size
   * other than the file's. A value that is not a number gives a null size, and without the
   * parameter the file's real length is used.
   */
  override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("_display_name", "_size"))
    .apply { addRow(arrayOf(u.lastPathSegment, u.getQueryParameter("size").let { if (it == null) f(u).length() else it.toLongOrNull() })) }
  /**
   * Only pdf and txt have a type; any other extension, such as bin or zip, gives null.
   */
  override fun getType(u: Uri) = mapOf("pdf" to "application/pdf", "txt" to "text/plain")[f(u).extension]
  override fun openFile(u: Uri, m: String) = ParcelFileDescriptor.open(f(u), ParcelFileDescriptor.parseMode(m))
  /**
   * The new row's URI ends in its display name, so writes through it land in dir under that name.
   */
  override fun insert(u: Uri, v: ContentValues?): Uri = Uri.withAppendedPath(u, v!!.getAsString("_display_name")).also { vals = ContentValues(v) }
  override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1.also { vals!!.putAll(v) }
  override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
}

/**
 * q follows the name, so a "?size=..." query stays out of the last path segment that names the
 * file.
 */
fun doc(name: String, b: ByteArray, q: String = ""): Uri = Uri.parse("content://test.docs/$name$q")
  .also { Robolectric.setupContentProvider(Docs::class.java, "test.docs"); File(Docs.dir, name).writeBytes(b) }
/**
 * Passes a fresh Rec to f and returns it only after await.
 */
fun call(f: (Rec) -> Unit) = Rec().also { f(it); it.await() }
fun map(f: (Rec) -> Unit) = call(f).value as ReadableMap
/**
 * Reads string k ("name" by default) from every map in a ReadableArray, in array order.
 */
fun field(a: Any?, k: String = "name") = (a as ReadableArray).run { (0 until size()).map { getMap(it)!!.getString(k) } }
/** Starts a pick; the picker answers with data (null: cancelled) through the context. */
fun picked(act: Activity, data: Intent?, start: (Rec) -> Unit) = call {
  // start must launch the picker before the shadow is asked for the next activity started for a
  // result.
  start(it); val s = shadowOf(act).nextStartedActivityForResult
  // The result code is -1 (RESULT_OK) when there is data and 0 (RESULT_CANCELED) when data is
  // null.
  Host.rc.onActivityResult(act, s.requestCode, if (data == null) 0 else -1, data)
}

@RunWith(PhoneRunner::class)
class FilesTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val base = ctx.getString(R.string.server_url)
  private val files = Host.module<FilesModule>("AvertynFiles")
  private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * 3000 bytes counting 0 to 255 and wrapping, so contents and sizes can be compared byte for
   * byte.
   */
  private val pdf = ByteArray(3000) { it.toByte() }
  private fun file(p: String) = File(ctx.cacheDir, p).apply { parentFile!!.mkdirs(); writeBytes(pdf) }

  /**
   * Before each test, files/n.pdf under Host.root() is filled with pdf and the root is served;
   * fetch and keep read it as $base/files/n.pdf.
   */
  @Before fun up() { Host.serve(Host.root().also { it.resolve("files/n.pdf").toFile().writeBytes(pdf) }) }

  @Test fun pick() {
    Host.rc.onHostResume(act)
    // Sizes arrive as doubles (10.0), and the pdf extension yields the MIME type through
    // Docs.getType.
    val u = doc("a.pdf", ByteArray(10))
    assertEquals(mapOf("uri" to "$u", "name" to "a.pdf", "mime" to "application/pdf", "size" to 10.0),
      (picked(act, Intent().setData(u)) { files.pick(it) }.value as ReadableMap).toHashMap())
    val clip = ClipData.newRawUri("", u).apply { addItem(ClipData.Item(doc("b.bin", ByteArray(3)))) }
    // A multi-pick answers with ClipData instead of setData, and the names come back in clip
    // order.
    assertEquals(listOf("a.pdf", "b.bin"), field(picked(act, Intent().also { it.clipData = clip }) { files.pickMany(it) }.value))
  }

  @Test fun pickGuardAndCancel() {
    assertEquals("App not in the foreground", call { files.pick(it) }.message)
    Host.rc.onHostResume(act)
    // Cancelling resolves null rather than rejecting; pickMany resolves an empty array instead.
    picked(act, null) { files.pick(it) }.run { assertNull(value); assertFalse(rejected) }
    assertEquals(0, (picked(act, null) { files.pickMany(it) }.value as ReadableArray).size())
  }

  @Test fun headAndCap() {
    val all = ByteArray(256) { it.toByte() }
    // Each byte from 0 to 255 becomes one ISO-8859-1 character, and only the first 256 of the 512
    // bytes come back.
    assertEquals(String(all, Charsets.ISO_8859_1), call { files.head("${doc("h", all + all)}", 256, it) }.value)
    val u = doc("big", ByteArray(2_100_000))
    // A request above the cap is cut to 2,000,000 characters, although the file holds 2,100,000
    // bytes.
    assertEquals(2_000_000, (call { files.head("$u", 5_000_000, it) }.value as String).length)
    // Asking for 0 still yields one character.
    assertEquals(1, (call { files.head("$u", 0, it) }.value as String).length)
  }

  @Test fun upload() {
    val u = doc("up.pdf", pdf)
    val r = map { files.upload("$u", "$base/upload", JavaOnlyMap(), it) }
    // The server's JSON reply counts the bytes it received, which must equal the 3000 sent.
    assertEquals("200 ${pdf.size}", "${r.getInt("status")} ${JSONObject(r.getString("body")!!).getInt("bytes")}")
    val e = map { files.upload("$u", "$base/nothing-here", JavaOnlyMap(), it) }
    // An HTTP error still resolves with the status and body rather than rejecting.
    assertEquals("404 not found", "${e.getInt("status")} ${e.getString("body")}")
  }

  @Test fun fetchAndOpen() {
    file("docs/old.pdf")
    val path = map { files.fetch("$base/files/n.pdf", "My report (v2).pdf", it) }.getString("path")!!
    // Fetching removes the old file from cacheDir/docs, and each run of unsafe characters becomes
    // one underscore: "My report (v2).pdf" turns into "My_report_v2_.pdf".
    assertEquals(listOf("My_report_v2_.pdf"), File(ctx.cacheDir, "docs").list()!!.toList())
    Host.rc.onHostResume(act)
    call { files.open(path, "application/pdf", it) }
    val view = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! // in the chooser
    // The view intent keeps the given type and has FLAG_GRANT_READ_URI_PERMISSION, whose value is
    // 1, so the masked flags read 1.
    assertEquals("application/pdf 1", "${view.type} ${view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION}")
    assertArrayEquals(pdf, ctx.contentResolver.openInputStream(view.data!!)!!.readBytes()) // as the app chosen reads it
  }

  @Test fun keep() {
    val path = map { files.keep("$base/files/n.pdf", "a/b", "n.pdf", it) }.getString("path")!!
    // The key "a/b" becomes the single directory a_b.
    assertTrue(path.endsWith("offline/a_b/n.pdf"))
    // The pause gives the second kept directory a later modification time.
    Thread.sleep(20)
    call { files.keep("$base/files/n.pdf", "c", "m.pdf", it) }
    // kept lists the newest entry first.
    assertEquals(listOf("c", "a_b"), field(call { files.kept(it) }.value, "key"))
    assertEquals(Base64.encodeToString(pdf, Base64.NO_WRAP), call { files.readBase64(path, it) }.value)
  }

  @Test fun keepPruneAndBounds() {
    // Backdates two kept directories by 25 and 23 hours, at 3,600,000 ms per hour.
    for ((k, h) in listOf("old" to 25, "new" to 23)) file("offline/$k/f").parentFile!!.setLastModified(System.currentTimeMillis() - h * 3_600_000L)
    // Listing drops the 25-hour entry and deletes its directory, while the 23-hour one stays.
    assertEquals(listOf("new"), field(call { files.kept(it) }.value, "key"))
    assertFalse(File(ctx.cacheDir, "offline/old").exists())
    // readBase64 rejects a file in docs, a ../ path that climbs out of offline, and offline2,
    // whose name only begins with offline.
    for (p in listOf("docs/x", "offline/../docs/x", "offline2/x")) assertTrue(p, call { files.readBase64(file(p).path, it) }.rejected)
  }

  @Test fun clearCache() {
    // Seeds a nested file in each of docs, scan and offline; clearCache must resolve true and
    // remove all three directories.
    val dirs = listOf("docs", "scan", "offline").onEach { file("$it/k/f") }
    assertEquals(true, call { files.clearCache(it) }.value)
    assertTrue(dirs.none { File(ctx.cacheDir, it).exists() })
  }

  @Test fun save() {
    // Docs answers the media authority, so the insert and update made by save go to it.
    Robolectric.setupContentProvider(Docs::class.java, "media")
    assertEquals("Downloads", map { files.save(file("docs/x.pdf").path, "My report.pdf", "application/pdf", it) }.getString("where"))
    // The row was inserted under its display name, so the bytes land in Docs.dir as "My
    // report.pdf".
    assertArrayEquals(pdf, File(Docs.dir, "My report.pdf").readBytes())
    // A later update set is_pending to 0 in the merged values.
    assertEquals(0, Docs.vals!!.getAsInteger("is_pending"))
  }
}
