package host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for the phone's PDF engine behind PdfRenderer (pdfium, absent from Robolectric's native
 * runtime): page count and sizes come from Debian's pdfinfo, a page is drawn into the given bitmap
 * by pdftoppm (package poppler-utils). Bitmaps hold real pixels only under @GraphicsMode(NATIVE).
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject lateinit var real: PdfRenderer
  lateinit var pdf: File
  lateinit var sizes: List<Pair<Int, Int>> // points, as PdfRenderer gives them

  @Implementation fun __constructor__(input: ParcelFileDescriptor) {
    pdf = File.createTempFile("doc", ".pdf")
    // Not closed here: the descriptor stays the caller's to close.
    pdf.writeBytes(FileInputStream(input.fileDescriptor).readBytes())
    sizes = Regex("""Page\s+\d+ size:\s+([\d.]+) x ([\d.]+)""").findAll(sh("pdfinfo", "-f", "1", "-l", "99999", pdf.path))
      .map { it.groupValues[1].toDouble().toInt() to it.groupValues[2].toDouble().toInt() }.toList()
  }
  @Implementation fun getPageCount() = sizes.size
  @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
    ClassParameter(PdfRenderer::class.java, real), ClassParameter(Int::class.java, index))
  @Implementation fun close() { pdf.delete() }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var doc: ShadowPdfRenderer
  private var index = 0

  @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) { doc = Shadow.extract(renderer); this.index = index }
  @Implementation fun getWidth() = doc.sizes[index].first
  @Implementation fun getHeight() = doc.sizes[index].second
  @Implementation fun render(dest: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
    val out = File.createTempFile("page", "")
    val n = "${index + 1}"
    sh("pdftoppm", "-f", n, "-l", n, "-scale-to-x", "${dest.width}", "-scale-to-y", "${dest.height}", "-png", "-singlefile", doc.pdf.path, out.path)
    val png = File(out.path + ".png")
    Canvas(dest).drawBitmap(BitmapFactory.decodeFile(png.path), 0f, 0f, null)
    out.delete(); png.delete()
  }
  @Implementation fun close() {}
}

private fun sh(vararg cmd: String): String {
  val p = ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
  val out = p.inputStream.bufferedReader().readText()
  check(p.waitFor() == 0) { "${cmd[0]} failed" }
  return out
}
