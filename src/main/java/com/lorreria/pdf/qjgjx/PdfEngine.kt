/*
 * Converts images or text into new PDFs, and stamps a watermark or a signature image onto existing
 * PDFs, writing each result to a content URI. Every public function is a suspend function that
 * runs on the IO dispatcher and reads its inputs through the context's content resolver. The
 * output is opened with mode "wt" only after the document has been built. Picture inputs go
 * through decodeScaledBitmap, and each bitmap is recycled in a finally block once it is embedded.
 * Text is split by wrapText and laid out with the platform PdfDocument, while the other operations
 * use PdfBox documents that are closed by use.
 */
package com.lorreria.pdf.qjgjx

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.util.Matrix

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfEngine {
    /**
     * Each image becomes its own A4 page. The decoded bitmap is re-compressed as JPEG at quality
     * 88 so that JPEGFactory can embed it.
     */
    suspend fun imagesToPdf(context: Context, imageUris: List<Uri>, outputUri: Uri) = withContext(Dispatchers.IO) {
        require(imageUris.isNotEmpty()) { "请至少选择一张图片" }
        PDDocument().use { document ->
            imageUris.forEach { uri ->
                val bitmap = decodeScaledBitmap(context, uri)
                try {
                    val jpegBytes = ByteArrayOutputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
                        out.toByteArray()
                    }
                    val image = JPEGFactory.createFromStream(document, ByteArrayInputStream(jpegBytes))
                    val page = PDPage(PDRectangle.A4)
                    document.addPage(page)

                    val margin = 28f
                    val maxWidth = page.mediaBox.width - margin * 2
                    val maxHeight = page.mediaBox.height - margin * 2
                    // Fits the image inside the page with a 28-point margin, and this can also
                    // enlarge small images. Example: A4 is about 595.28 × 841.89, so a 2000×1000
                    // image gets scale min(0.2696, 0.7859) and is drawn at about 539.3 × 269.6.
                    val scale = minOf(maxWidth / image.width, maxHeight / image.height)
                    val drawWidth = image.width * scale
                    val drawHeight = image.height * scale
                    // Centres the image on the page. PDF coordinates start at the bottom-left, so
                    // y is the gap below the image.
                    val x = (page.mediaBox.width - drawWidth) / 2f
                    val y = (page.mediaBox.height - drawHeight) / 2f

                    PDPageContentStream(document, page).use { content ->
                        content.drawImage(image, x, y, drawWidth, drawHeight)
                    }
                } finally {
                    bitmap.recycle()
                }
            }
            // The output is opened only after every page has been built, so a decode failure
            // earlier leaves outputUri unopened.
            context.contentResolver.openOutputStream(outputUri, "wt").orThrow().use { output ->
                document.save(output)
            }
        }
    }

    suspend fun textToPdf(context: Context, text: String, outputUri: Uri) = withContext(Dispatchers.IO) {
        require(text.isNotBlank()) { "请输入需要生成 PDF 的文字" }
        val document = PdfDocument()
        val pageWidth = 1240
        val pageHeight = 1754
        val margin = 88f
        val lineHeight = 58f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 24, 39)
            textSize = 36f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val maxWidth = pageWidth - margin * 2
        val lines = wrapText(text, paint, maxWidth)
        var pageNumber = 1
        var page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
        var canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // y is the text baseline, so the first line sits at 88 + 36 = 124.
        var y = margin + paint.textSize

        lines.forEach { line ->
            if (y + lineHeight > pageHeight - margin) {
                document.finishPage(page)
                pageNumber += 1
                page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
                canvas = page.canvas
                canvas.drawColor(Color.WHITE)
                y = margin + paint.textSize
            }
            // Blank paragraphs arrive as empty strings and are drawn as a space. Either way y
            // advances, so they still take up a line.
            canvas.drawText(if (line.isEmpty()) " " else line, margin, y, paint)
            y += lineHeight
        }
        // The open page must be finished before writeTo; the loop itself only finishes pages when
        // it breaks to a new one.
        document.finishPage(page)
        // close runs in finally, so the document is released even when opening or writing the
        // output fails.
        try {
            context.contentResolver.openOutputStream(outputUri, "wt").orThrow().use { output ->
                document.writeTo(output)
            }
        } finally {
            document.close()
        }
    }

    suspend fun addWatermark(context: Context, sourceUri: Uri, watermark: String, outputUri: Uri) = withContext(Dispatchers.IO) {
        require(watermark.isNotBlank()) { "请输入水印文字" }
        context.contentResolver.openInputStream(sourceUri).orThrow().use { input ->
            PDDocument.load(input).use { document ->
                val watermarkBitmap = createTextBitmap(watermark)
                try {
                    val watermarkImage = LosslessFactory.createFromImage(document, watermarkBitmap)
                    document.pages.forEach { page ->
                        val watermarkWidth = minOf(page.mediaBox.width * 0.62f, watermarkImage.width.toFloat())
                        val watermarkHeight = watermarkWidth * watermarkImage.height / watermarkImage.width
                        val graphicsState = PDExtendedGraphicsState().apply {
                            // Fills are drawn at 24% opacity so the page content stays visible
                            // beneath the watermark.
                            nonStrokingAlphaConstant = 0.24f
                            setAlphaSourceFlag(true)
                        }
                        // Appends with resetContext true, so the watermark is drawn on top of
                        // existing content, starting from a fresh graphics state.
                        PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { content ->
                            content.saveGraphicsState()
                            content.setGraphicsStateParameters(graphicsState)
                            // Rotates 35 degrees about the page centre, which moves the origin
                            // there. Drawing at (−w/2, −h/2) then centres the image on the page.
                            content.transform(
                                Matrix.getRotateInstance(
                                    Math.toRadians(35.0),
                                    page.mediaBox.width / 2,
                                    page.mediaBox.height / 2
                                )
                            )
                            content.drawImage(watermarkImage, -watermarkWidth / 2, -watermarkHeight / 2, watermarkWidth, watermarkHeight)
                            // Restoring the state keeps the rotation and alpha from affecting
                            // anything appended later in this stream.
                            content.restoreGraphicsState()
                        }
                    }
                    context.contentResolver.openOutputStream(outputUri, "wt").orThrow().use { output ->
                        document.save(output)
                    }
                } finally {
                    watermarkBitmap.recycle()
                }
            }
        }
    }

    suspend fun signPdf(context: Context, sourceUri: Uri, signatureUri: Uri, outputUri: Uri) = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(sourceUri).orThrow().use { input ->
            PDDocument.load(input).use { document ->
                require(document.numberOfPages > 0) { "PDF 没有可签名页面" }
                // The signature is decoded with a smaller 1200-pixel limit than page images use.
                val signatureBitmap = decodeScaledBitmap(context, signatureUri, maxDimension = 1200)
                try {
                    val signatureImage = LosslessFactory.createFromImage(document, signatureBitmap)
                    // Only the last page is signed.
                    val page = document.getPage(document.numberOfPages - 1)
                    // On A4, 30% of the width is about 178.6, so the width becomes 150. The image
                    // then sits at x ≈ 409.3, 36 points from the right edge and 38 points above
                    // the bottom.
                    val signatureWidth = minOf(150f, page.mediaBox.width * 0.30f)
                    val signatureHeight = signatureWidth * signatureImage.height / signatureImage.width
                    val x = page.mediaBox.width - signatureWidth - 36f
                    val y = 38f
                    PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { content ->
                        content.drawImage(signatureImage, x, y, signatureWidth, signatureHeight)
                    }
                    context.contentResolver.openOutputStream(outputUri, "wt").orThrow().use { output ->
                        document.save(output)
                    }
                } finally {
                    signatureBitmap.recycle()
                }
            }
        }
    }

    /**
     * Reads the image twice: once for bounds only, then to decode with a sample size.
     */
    private fun decodeScaledBitmap(context: Context, uri: Uri, maxDimension: Int = 2480): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).orThrow().use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        var sampleSize = 1
        // Doubles the sample size until both sides, using integer division, fit. Example:
        // 5000×3000 with a limit of 2480 gives 5000 → 2500 → 1250, so the sample size is 4.
        while (bounds.outWidth / sampleSize > maxDimension || bounds.outHeight / sampleSize > maxDimension) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // decodeStream returns null for data it cannot decode, and that is turned into an error
        // here.
        return context.contentResolver.openInputStream(uri).orThrow().use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: error("无法读取所选图片")
    }

    private fun createTextBitmap(text: String): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(93, 107, 128)
            textSize = 92f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // Adds 24 pixels of padding on each side. The text is drawn at x 24 on baseline 104 of a
        // 140-pixel-high bitmap.
        val width = (bounds.width() + 48).coerceAtLeast(1)
        val height = 140
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(text, 24f, 104f, paint)
        return bitmap
    }

    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val result = mutableListOf<String>()
        // Carriage returns are removed before splitting, so CRLF text does not leave stray
        // characters. Each empty paragraph yields one empty line.
        text.replace("\r", "").split("\n").forEach { paragraph ->
            if (paragraph.isEmpty()) {
                result.add("")
                return@forEach
            }
            var start = 0
            while (start < paragraph.length) {
                // breakText counts how many characters fit in maxWidth, so lines can break in the
                // middle of a word. coerceAtLeast(1) keeps the loop advancing when even one
                // character is wider than the limit.
                val count = paint.breakText(paragraph, start, paragraph.length, true, maxWidth, null).coerceAtLeast(1)
                result.add(paragraph.substring(start, start + count))
                start += count
            }
        }
        return result
    }

    /**
     * Turns a null stream from the content resolver into an IllegalStateException.
     */
    private fun <T : Any> T?.orThrow(): T = this ?: error("无法打开文件")
}
