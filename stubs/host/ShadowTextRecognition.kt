package host

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import android.net.Uri
import android.provider.MediaStore
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.internal.TextRegistrar
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for ML Kit's on-device text recognition, whose model runs in Google Play services on a
 * phone and never completes on the JVM. getClient starts ML Kit's context with its registrars, as
 * the phone's startup does, and hands back a recognizer that reads the InputImage's bitmap with
 * Debian's tesseract (packages tesseract-ocr, tesseract-ocr-eng). The real ML Kit classes stay.
 * Bitmaps hold real pixels (drawn, decoded) only under @GraphicsMode(NATIVE).
 */
@Implements(TextRecognition::class)
class ShadowTextRecognition {
  companion object {
    @JvmStatic @Implementation fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer {
      MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(),
        listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), TextRegistrar()))
      return Tesseract()
    }
  }
}

private class Tesseract : TextRecognizer {
  override fun process(image: InputImage): Task<Text> = try {
    val png = File.createTempFile("ocr", ".png")
    try {
      png.outputStream().use { image.bitmapInternal!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
      val p = ProcessBuilder("tesseract", png.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
      val out = p.inputStream.bufferedReader().readText()
      check(p.waitFor() == 0) { "tesseract failed" }
      Tasks.forResult(Text(out.trim(), emptyList<Any>()))
    } finally { png.delete() }
  } catch (e: Exception) { Tasks.forException(e) }

  override fun process(bitmap: Bitmap, rotation: Int) = process(InputImage.fromBitmap(bitmap, rotation))
  override fun process(image: MlImage): Task<Text> = no()
  override fun process(image: Image, rotation: Int): Task<Text> = no()
  override fun process(image: Image, rotation: Int, m: Matrix): Task<Text> = no()
  override fun process(b: ByteBuffer, w: Int, h: Int, rotation: Int, format: Int): Task<Text> = no()
  override fun getDetectorType() = com.google.mlkit.vision.interfaces.Detector.TYPE_TEXT_RECOGNITION
  override fun getOptionalFeatures(): Array<Feature> = emptyArray()
  override fun close() {}
  private fun no(): Nothing = throw UnsupportedOperationException("not on this host")
}

/**
 * Stand-in for the phone's image decoding behind MediaStore.Images.Media.getBitmap (ML Kit's
 * InputImage.fromFilePath uses it): Robolectric's own returns a blank bitmap; this decodes the stream.
 */
@Implements(MediaStore.Images.Media::class)
class ShadowMediaImages {
  companion object {
    @JvmStatic @Implementation fun getBitmap(cr: ContentResolver, uri: Uri): Bitmap? =
      cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
  }
}
