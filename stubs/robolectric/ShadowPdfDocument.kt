// Stand-in for the host's android.graphics.pdf.PdfDocument, which Robolectric lacks: the app draws each page on a real
// Canvas (native graphics), and Apache PDFBox writes the pages out as a PDF, each page an image with its text laid over it.
package store.tastyplay.aquariumledger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.util.Matrix
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Pages are kept in memory as bitmaps at twice the page size, with every drawText call recorded,
 * and writeTo builds the PDF from them in the order the pages were started.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextRun(val text: String, val x: Float, val y: Float, val size: Float)

    private class Sheet(val width: Int, val height: Int, val bitmap: Bitmap) {
        val texts = mutableListOf<TextRun>()
    }

    private val sheets = mutableListOf<Sheet>()

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val sheet = Sheet(info.pageWidth, info.pageHeight, Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888))
        val canvas = object : Canvas(sheet.bitmap) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                sheet.texts += TextRun(text, x, y, paint.textSize)
                super.drawText(text, x, y, paint)
            }
        }
        canvas.drawColor(Color.WHITE)
        canvas.scale(SCALE.toFloat(), SCALE.toFloat())
        sheets += sheet
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    /**
     * The framework PdfDocument throws if a page is started or the document is written while a
     * page is unfinished; this stub checks nothing and ignores this call.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            val font = javaClass.getResourceAsStream("/fonts/Roboto-Regular.ttf")!!.use { PDType0Font.load(pdf, it) }
            sheets.forEach { sheet ->
                val page = PDPage(PDRectangle(sheet.width.toFloat(), sheet.height.toFloat()))
                pdf.addPage(page)
                val pixels = IntArray(sheet.bitmap.width * sheet.bitmap.height)
                sheet.bitmap.getPixels(pixels, 0, sheet.bitmap.width, 0, 0, sheet.bitmap.width, sheet.bitmap.height)
                val image = BufferedImage(sheet.bitmap.width, sheet.bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, sheet.bitmap.width, sheet.bitmap.height, pixels, 0, sheet.bitmap.width)
                PDPageContentStream(pdf, page).use { stream ->
                    stream.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, sheet.width.toFloat(), sheet.height.toFloat())
                    // The text is laid over the image unseen, so that the PDF can be searched and read back.
                    stream.beginText()
                    stream.setRenderingMode(RenderingMode.NEITHER)
                    sheet.texts.forEach { run ->
                        stream.setFont(font, run.size)
                        stream.setTextMatrix(Matrix.getTranslateInstance(run.x, sheet.height - run.y))
                        stream.showText(run.text.filter { runCatching { font.encode(it.toString()) }.isSuccess })
                    }
                    stream.endText()
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun close() = sheets.clear()

    private companion object {
        const val SCALE = 2
    }
}
