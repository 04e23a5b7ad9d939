/*
 * End-to-end Robolectric tests of each tool flow. They answer each system picker and save dialog
 * through the activity shadow, wait for conversion to finish, then check the saved message, the
 * single history record and the pages of the written PDF. Inputs are built on the fly: blank PNGs
 * with ImageIO and blank PDFs with PDFBox, all in the activity's cache directory.
 */
package com.lorreria.pdf.qjgjx

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the next activity started for a result and delivers the given result to it. It returns
     * the launching intent, so callers can assert which picker or dialog was opened.
     */
    private fun answer(data: Intent?, result: Int = Activity.RESULT_OK): Intent {
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, result, data)
        compose.waitForIdle()
        return started.intent
    }

    /**
     * Waits up to 10 seconds for the progress text to disappear, which happens on both success and
     * failure.
     */
    private fun finish() = compose.waitUntil(10_000) { compose.onAllNodesWithText("正在生成 PDF…").fetchSemanticsNodes().isEmpty() }

    private fun file(name: String) = File(compose.activity.cacheDir, name)

    /**
     * Writes a blank 40 by 60 PNG and returns its file uri.
     */
    private fun image(name: String): Uri {
        ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", file(name))
        return Uri.fromFile(file(name))
    }

    /**
     * Every call overwrites the same in.pdf with the given number of blank pages.
     */
    private fun pdf(pages: Int): Uri {
        PDDocument().use { document -> repeat(pages) { document.addPage(PDPage()) }; document.save(file("in.pdf")) }
        return Uri.fromFile(file("in.pdf"))
    }

    /**
     * Scrolls the card into view first, because the lazy list may not have composed cards that are
     * off screen.
     */
    private fun tool(title: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
    }

    /** Answers the save dialog; returns the images on each page of the written PDF. */
    private fun save(tool: ToolType): List<Int> {
        // Answers the save dialog with a file uri, so describe names the record out.pdf.
        val out = file("out.pdf")
        val intent = answer(Intent().setData(Uri.fromFile(out)))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        assertTrue(intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".pdf"))
        finish()
        compose.onNodeWithText("已保存：out.pdf").assertExists()
        val record = HistoryStore(compose.activity).load().single()
        assertEquals(tool to Uri.fromFile(out).toString(), record.operation to record.resultUri)
        // The recorded size must equal the bytes actually written.
        assertEquals(out.length(), record.fileSize)
        // Counts image XObjects on each page; a page without resources counts 0.
        return PDDocument.load(out).use { document ->
            document.pages.map { page -> page.resources?.run { xObjectNames.count(::isImageXObject) } ?: 0 }
        }
    }

    @Test fun startsOnToolsTabAndShowsEmptyHistory() {
        // Scrolling to each title checks that every catalog card exists.
        Tools.forEach { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it.title)) }
        compose.onNodeWithText("工具").assertExists()
        compose.onNodeWithText("记录").performClick()
        compose.onNodeWithText("暂无转换记录").assertExists()
    }

    @Test fun imagesBecomeOnePageEach() {
        tool("图片转PDF")
        // Multiple picks arrive as clip data, so two images come back as two items.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, image("a.png")).apply { addItem(ClipData.Item(image("b.png"))) } }
        assertEquals(Intent.ACTION_GET_CONTENT, answer(picked).action)
        // Two images must give two pages with one image each.
        assertEquals(listOf(1, 1), save(ToolType.IMAGE_TO_PDF))
    }

    @Test fun scanSavesTheCameraPhoto() {
        tool("扫描转PDF")
        // Peeks without consuming, so the photo can be written to the camera's output uri before
        // the result is delivered.
        val camera = shadowOf(compose.activity).peekNextStartedActivityForResult().intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", photo.scheme)
        image("p.png")
        compose.activity.contentResolver.openOutputStream(photo)!!.use { file("p.png").inputStream().copyTo(it) }
        answer(Intent())
        assertEquals(listOf(1), save(ToolType.SCAN_TO_PDF))
    }

    @Test fun longTextFillsASecondPage() {
        tool("文字转PDF")
        // 40 lines must overflow the first page and produce exactly two pages.
        compose.onNode(hasSetTextAction()).performTextInput((1..40).joinToString("\n") { "第 $it 行" })
        compose.onNodeWithText("保存为 PDF").performClick()
        assertEquals(2, save(ToolType.TEXT_TO_PDF).size)
    }

    @Test fun watermarkGoesOnEveryPage() {
        tool("PDF加水印")
        answer(Intent().setData(pdf(2)))
        // The selected-file line must show the picked PDF's name and size.
        compose.onNodeWithText("已选择：in.pdf · ${formatSize(file("in.pdf").length())}").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("机密")
        compose.onNodeWithText("保存为 PDF").performClick()
        // Both pages carry one image XObject, so the watermark is counted as an image here.
        assertEquals(listOf(1, 1), save(ToolType.WATERMARK_PDF))
    }

    @Test fun signatureGoesOnTheLastPage() {
        tool("PDF签名")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Intent().setData(pdf(2))).action)
        assertEquals(Intent.ACTION_GET_CONTENT, answer(Intent().setData(image("sign.png"))).action)
        // The signature image appears only on the last of two pages.
        assertEquals(listOf(0, 1), save(ToolType.SIGN_PDF))
    }

    /**
     * Saving with empty text, and then with an empty watermark, must show the engine's message and
     * store no record.
     */
    @Test fun emptyInputShowsTheEngineMessageAndRecordsNothing() {
        tool("文字转PDF")
        compose.onNodeWithText("保存为 PDF").performClick()
        answer(Intent().setData(Uri.fromFile(file("t.pdf"))))
        finish()
        compose.onNodeWithText("请输入需要生成 PDF 的文字").assertExists()
        tool("PDF加水印")
        answer(Intent().setData(pdf(1)))
        compose.onNodeWithText("保存为 PDF").performClick()
        answer(Intent().setData(Uri.fromFile(file("w.pdf"))))
        finish()
        compose.onNodeWithText("请输入水印文字").assertExists()
        assertEquals(0, HistoryStore(compose.activity).load().size)
    }

    /**
     * Cancelling the PDF picker starts nothing more. Cancelling the save dialog after an image
     * pick leaves no selected-file line and no record.
     */
    @Test fun cancelledPickersChangeNothing() {
        tool("PDF签名")
        answer(null, Activity.RESULT_CANCELED)
        tool("图片转PDF")
        answer(Intent().setData(image("a.png")))
        answer(null, Activity.RESULT_CANCELED)
        assertEquals(null, shadowOf(compose.activity).nextStartedActivityForResult)
        compose.onNodeWithText("已选择", substring = true).assertDoesNotExist()
        assertEquals(0, HistoryStore(compose.activity).load().size)
    }
}
