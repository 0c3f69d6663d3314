package com.selmelia.scan

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import androidx.core.content.FileProvider

import com.selmelia.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File

// "Scan a document": either photograph the notice with the camera, or pick a PDF or image,
// then read the text on the phone with ML Kit. Scans hand back only the recognized text;
// pickAttachment returns the picked file's bytes instead.
class ScanModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {
    override fun getName() = "AvertynScan"

    /**
     * One slot shared by takePhoto and pickFile. Starting one while another is outstanding
     * replaces the earlier promise, and only the newest one is settled.
     */
    private var pending: Promise? = null
    private var photoFile: File? = null
    private val REQ_PHOTO = 7101
    private val REQ_FILE = 7102
    private val REQ_ATTACH = 7103

    init {
        rc.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: android.app.Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
                // Attach results have their own attachPending slot, so they are routed before the
                // pending check. Otherwise a file picked for attaching would be dropped whenever
                // no scan is waiting.
                if (requestCode == REQ_ATTACH) { attachResult(resultCode, data); return }
                val p = pending ?: return
                if (requestCode != REQ_PHOTO && requestCode != REQ_FILE) return
                // Clear the slot before settling, so a repeated result for the same request can't
                // settle the promise twice.
                pending = null
                // Cancelling resolves null instead of rejecting.
                if (resultCode != android.app.Activity.RESULT_OK) { p.resolve(null); return }
                // The camera writes to the EXTRA_OUTPUT file and usually returns no data URI. A
                // photo is therefore read from photoFile, not from data.
                val uri = if (requestCode == REQ_PHOTO) photoFile?.let { Uri.fromFile(it) }
                          else data?.data
                if (uri == null) { p.reject("scan", "Nothing was captured."); return }
                // Recognition is slow (render + OCR) - keep it off the UI thread. The photo is kept
                // here, so a newer capture's file isn't the one deleted below.
                val photo = photoFile
                kotlin.concurrent.thread {
                    try {
                        p.resolve(read(uri))
                    } catch (oom: OutOfMemoryError) {
                        // A huge or very detailed page. Fail with a useful message instead of taking the app down.
                        p.reject("scan", "This file is too large to read on the phone. Try a photo of the first page.")
                    } catch (e: Exception) {
                        p.reject("scan", e.message ?: "Couldn't read the notice.", e)
                    } finally {
                        // This is in finally, so the photo is removed after OCR whether it
                        // succeeded or failed.
                        if (requestCode == REQ_PHOTO) photo?.delete() // don't leave the photo on disk
                    }
                }
            }
        })
    }

    // Open the system camera. The photo never leaves the device.
    @ReactMethod
    fun takePhoto(promise: Promise) {
        val activity = currentActivity ?: return promise.reject("scan", "App not in the foreground")
        try {
            // Clear earlier photos before taking a new one.
            val dir = File(rc.cacheDir, "scan").apply { mkdirs() }
            // Only one photo stays in cache/scan; anything left by an earlier capture is removed
            // here.
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, "notice-${System.currentTimeMillis()}.jpg")
            photoFile = file
            // The authority must match a declared FileProvider whose paths include cache/scan.
            // Otherwise getUriForFile throws, and the call rejects with the camera message below.
            val uri = FileProvider.getUriForFile(rc, rc.packageName + ".updates", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pending = promise
            com.selmelia.updates.SelfInstall.externalOpened()
            activity.startActivityForResult(intent, REQ_PHOTO)
        } catch (e: Exception) {
            pending = null
            promise.reject("scan", "No camera app is available.", e)
        }
    }

    // Open the system file picker for a PDF or image.
    @ReactMethod
    fun pickFile(promise: Promise) {
        val activity = currentActivity ?: return promise.reject("scan", "App not in the foreground")
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "image/*"))
            pending = promise
            com.selmelia.updates.SelfInstall.externalOpened()
            activity.startActivityForResult(intent, REQ_FILE)
        } catch (e: Exception) {
            pending = null
            promise.reject("scan", "Couldn't open files.", e)
        }
    }

    private var attachPending: Promise? = null

    /**
     * Pick a file (any type) and hand it back to JS as base64 with its name, MIME type and
     * size, without OCR. Files larger than 25 MB are rejected.
     */
    @ReactMethod
    fun pickAttachment(promise: Promise) {
        val activity = currentActivity ?: return promise.reject("attach", "App not in the foreground")
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
            attachPending = promise
            com.selmelia.updates.SelfInstall.externalOpened()
            activity.startActivityForResult(intent, REQ_ATTACH)
        } catch (e: Exception) {
            attachPending = null
            promise.reject("attach", "Couldn't open files.", e)
        }
    }

    private fun attachResult(resultCode: Int, data: Intent?) {
        val p = attachPending ?: return
        attachPending = null
        val uri = data?.data
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) {
            p.resolve(null); return
        }
        kotlin.concurrent.thread {
            try {
                // Display name + declared size without reading the whole stream.
                var name = "file"
                var size = -1L
                rc.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (ni >= 0) name = c.getString(ni) ?: name
                        val si = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    }
                }
                // 25 MB is 26,214,400 bytes. This check uses the provider's declared size, so an
                // oversized file is refused before it is read. A size of -1 (unknown) skips this
                // check.
                if (size > 25L * 1024 * 1024) { p.reject("attach", "$name is larger than 25 MB."); return@thread }
                val bytes = rc.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: run {
                    p.reject("attach", "Couldn't read the file."); return@thread
                }
                // The declared size can be missing or wrong, so the bytes actually read are
                // checked as well.
                if (bytes.size > 25 * 1024 * 1024) { p.reject("attach", "$name is larger than 25 MB."); return@thread }
                val out = Arguments.createMap().apply {
                    putString("name", name)
                    putString("mime", rc.contentResolver.getType(uri) ?: "application/octet-stream")
                    putDouble("size", bytes.size.toDouble())
                    // NO_WRAP gives a single line. Base64 grows data by 4/3, so a 25 MB file
                    // becomes about 35 million characters.
                    putString("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
                p.resolve(out)
            } catch (oom: OutOfMemoryError) {
                p.reject("attach", "This file is too large to attach on the phone.")
            } catch (e: Exception) {
                p.reject("attach", e.message ?: "Couldn't read the file.", e)
            }
        }
    }

    // Ask the system to add the Scan quick settings tile (Android 13+). Older versions, or
    // devices without a status bar manager, resolve "unsupported".
    // Resolves the dialog outcome: "added" | "already" | "declined" | "unsupported".
    @ReactMethod
    fun addTile(promise: Promise) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return promise.resolve("unsupported")
        try {
            val sbm = rc.getSystemService(StatusBarManager::class.java) ?: return promise.resolve("unsupported")
            // The callback runs on the main executor once the user answers the system dialog. Any
            // result code not listed maps to "unsupported".
            sbm.requestAddTileService(
                ComponentName(rc, ScanTileService::class.java),
                "Scan a document",
                Icon.createWithResource(rc, R.drawable.ic_tile_scan),
                rc.mainExecutor,
            ) { result ->
                promise.resolve(
                    when {
                        result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
                        result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "already"
                        result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "declined"
                        else -> "unsupported"
                    },
                )
            }
        } catch (e: Exception) {
            promise.resolve("unsupported")
        }
    }

    /**
     * Read a file another app shared to this app. Resolves null when nothing is pending.
     * The file is read and OCR'd entirely on the device.
     */
    @ReactMethod
    fun readShared(promise: Promise) {
        val pair = Share.take()
        if (pair == null) return promise.resolve(null)
        kotlin.concurrent.thread {
            try {
                promise.resolve(read(pair.first, pair.second))
            } catch (oom: OutOfMemoryError) {
                promise.reject("scan", "This file is too large to read on the phone. Try a photo of the first page.")
            } catch (se: SecurityException) {
                promise.reject("scan", "The other app no longer allows Brightleaf to read this file. Share it again.")
            } catch (e: Exception) {
                promise.reject("scan", e.message ?: "Couldn't read the shared file.", e)
            }
        }
    }

    /**
     * Read a file by URI: return the extracted text, URI, pages and type, never the file bytes.
     * Text and CSV files are returned as-is (first 400,000 bytes); PDFs/images go through the
     * same ML Kit OCR as pickFile. Anything else, or anything that can't be read, resolves null.
     */
    @ReactMethod
    fun readUri(uriStr: String, type: String, promise: Promise) {
        kotlin.concurrent.thread {
            try {
                val uri = Uri.parse(uriStr)
                val tl = type.lowercase()
                val isText = tl.startsWith("text/") || tl == "application/csv"
                val isDocOrImage = tl == "application/pdf" || tl.startsWith("image/") ||
                    uriStr.lowercase().endsWith(".pdf")
                if (isText) {
                    val text = rc.contentResolver.openInputStream(uri)?.use {
                        // The whole stream is read, then cut to the first 400,000 bytes. A cut
                        // through a multi-byte UTF-8 character decodes to a replacement character
                        // at the end.
                        it.readBytes().take(400_000).toByteArray().toString(Charsets.UTF_8)
                    } ?: ""
                    val out = Arguments.createMap().apply {
                        putString("text", text)
                        putString("uri", uriStr)
                        putInt("pages", 1)
                        putString("type", tl)
                    }
                    promise.resolve(out)
                } else if (isDocOrImage) {
                    promise.resolve(read(uri, type))
                } else {
                    promise.resolve(null)
                }
            } catch (oom: OutOfMemoryError) {
                // Every failure resolves null instead of rejecting, so callers see a read error
                // the same way as an unsupported type.
                promise.resolve(null)
            } catch (e: Exception) {
                promise.resolve(null)
            }
        }
    }

    // Render + OCR a pdf (up to 3 pages) or image. Returns { text, uri, pages, type }. `knownType`
    // is the MIME type when the caller already has it; fall back to the provider.
    internal fun read(uri: Uri, knownType: String? = null): WritableMap {
        // Tasks.await below blocks and throws on the main thread, so every caller runs read on a
        // background thread. Each call makes its own recognizer, which the finally closes.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // An empty knownType counts as absent. If the provider has no type either, only a .pdf
        // ending marks a PDF, and everything else takes the image path.
        val type = knownType?.takeIf { it.isNotEmpty() } ?: (rc.contentResolver.getType(uri) ?: "")
        val text = StringBuilder()
        var pages = 1
        try {
            val isPdf = type == "application/pdf" || uri.toString().lowercase().endsWith(".pdf")
            if (isPdf) {
                val pfd = rc.contentResolver.openFileDescriptor(uri, "r")
                    ?: throw IllegalStateException("Couldn't open the PDF.")
                pfd.use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        pages = minOf(renderer.pageCount, 3)
                        for (i in 0 until pages) {
                            renderer.openPage(i).use { page ->
                                // Render at up to 2x for on-device OCR, capping a page's longer
                                // side at 2500px so huge inputs don't exhaust memory.
                                val scale = minOf(2f, 2500f / maxOf(page.width, page.height).coerceAtLeast(1))
                                val w = (page.width * scale).toInt().coerceAtLeast(1)
                                val h = (page.height * scale).toInt().coerceAtLeast(1)
                                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                try {
                                    // A page with no background of its own leaves the bitmap's
                                    // pixels showing. The white fill gives OCR dark text on white
                                    // instead of on transparent pixels.
                                    bmp.eraseColor(0xFFFFFFFF.toInt())
                                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    text.append(Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0))).text).append("\n\n")
                                } finally {
                                    // Recycling in finally frees each page's pixels even when
                                    // rendering or OCR throws.
                                    bmp.recycle()
                                }
                            }
                        }
                    }
                }
            } else {
                val img = InputImage.fromFilePath(rc, uri)
                text.append(Tasks.await(recognizer.process(img)).text)
            }
        } finally {
            recognizer.close()
        }
        return Arguments.createMap().apply {
            putString("text", text.toString())
            putString("uri", uri.toString())
            putInt("pages", pages)
            putString("type", type)
        }
    }
}
