// Stand-in for the device's android.graphics.pdf.PdfDocument, which Robolectric lacks: a
// Robolectric shadow whose pages are bitmap-backed canvases and whose writeTo() writes each page
// as one full-page image through pdfbox-android. Switched on in robolectric.properties.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null
    private var closed = false

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        current = bitmap
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        return page.newInstance(Canvas(bitmap), info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        // Android throws when the document is closed or the page is not the current one; this stub
        // only checks that a page is open.
        pages += page.info to checkNotNull(current) { "no page started" }
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        // Android throws here while a page is unfinished, but this stub leaves that page out.
        check(!closed) { "document is closed!" }
        PDDocument().use { document ->
            for ((info, bitmap) in pages) {
                val width = info.pageWidth.toFloat()
                val height = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(width, height)).also(document::addPage)
                PDPageContentStream(document, page).use {
                    it.drawImage(LosslessFactory.createFromImage(document, bitmap), 0f, 0f, width, height)
                }
            }
            document.save(out)
        }
    }

    @Implementation
    protected fun close() {
        closed = true
    }
}
