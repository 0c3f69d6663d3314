/*
 * Feeds pictures and files to the scan module and checks the text it reads from them: a camera
 * photo, a picked PDF or PNG, a shared image, and files by URI. png draws real words so there is
 * text to recognise. answer plays the system activity the module started for a result, optionally
 * writing the camera's output first, and returns the text field.
 */
package com.selmelia.scan

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.ReadableMap
import com.selmelia.Host
import com.selmelia.Rec
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap and Canvas render real pixels, so the drawn words end up in
 * the PNG.
 */
@RunWith(RobolectricTestRunner::class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanReadTest {
  val scan = Host.module<ScanModule>("AvertynScan")
  /**
   * The host is resumed with this activity before any test starts a request.
   */
  val a = Robolectric.buildActivity(Activity::class.java).setup().get().also { Host.rc.onHostResume(it) }

  /**
   * Draws 56-point text in the default black paint on a white 900×160 bitmap, then saves it as PNG
   * after creating the parent directories.
   */
  fun png(f: File, words: String) = f.apply {
    val b = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    Canvas(b).drawText(words, 30f, 100f, Paint().apply { textSize = 56f })
    parentFile!!.mkdirs(); outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
  // The system camera / file picker answering a started request.
  fun answer(start: (Rec) -> Unit, data: Intent? = null, camera: (Intent) -> Unit = {}): String {
    val p = Rec().also(start)
    val req = shadowOf(a).nextStartedActivityForResult
    // The camera hook runs before the result is delivered, so the photo already exists when the
    // module reads it.
    camera(req.intent)
    Host.rc.onActivityResult(a, req.requestCode, Activity.RESULT_OK, data)
    return (p.await() as ReadableMap).getString("text")!!
  }

  @Test fun photoIsRead() {
    val text = answer({ scan.takePhoto(it) }) {
      // The photo is written under cacheDir at the path of the URI the module put in EXTRA_OUTPUT.
      png(File(a.cacheDir, it.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!), "NOTICE OF HEARING")
    }
    assertTrue(text, "NOTICE OF HEARING" in text)
  }

  @Test fun pickedPdfAndImageAreRead() {
    // A one-page PDF written by hand (no xref table; PDF readers rebuild it).
    val pdf = File(a.cacheDir, "n.pdf").apply { writeText("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj 3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]/Contents 4 0 R/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>endobj 4 0 obj<</Length 44>>stream\nBT /F1 36 Tf 20 100 Td (PAPER TIGER) Tj ET\nendstream endobj trailer<</Root 1 0 R>>") }
    assertTrue("PAPER TIGER" in answer({ scan.pickFile(it) }, Intent().setData(Uri.fromFile(pdf))))
    val img = png(File(a.cacheDir, "p.png"), "PICKED PAGE")
    assertTrue("PICKED PAGE" in answer({ scan.pickFile(it) }, Intent().setData(Uri.fromFile(img))))
    val p = Rec().also { scan.pickFile(it) } // cancelled: null
    Host.rc.onActivityResult(a, shadowOf(a).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertNull(p.await())
  }

  @Test fun sharedAndUriFilesAreRead() {
    fun read(f: (Rec) -> Unit) = (Rec().also(f).await() as ReadableMap?)?.getString("text")
    val img = Uri.fromFile(png(File(a.cacheDir, "s.png"), "SHARED NOTE"))
    // Share.accept stores the shared intent for the next readShared to claim.
    Share.accept(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, img))
    assertTrue("SHARED NOTE" in read { scan.readShared(it) }!!)
    assertNull(read { scan.readShared(it) }) // claimed once
    val txt = Uri.fromFile(File(a.cacheDir, "t.txt").apply { writeText("plain words") }).toString()
    assertEquals("plain words", read { scan.readUri(txt, "text/plain", it) })
    // The same text file given a zip MIME type is not read and resolves null.
    assertNull(read { scan.readUri(txt, "application/zip", it) })
  }
}
