/*
 * UI tests of the history tab in a running MainActivity. Each test seeds two records, switches to
 * the history tab, then checks ordering, row text, opening, sharing, deleting and clearing against
 * both the screen and the store.
 */
package com.lorreria.pdf.qjgjx

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use makes a new HistoryStore on the current activity.
     */
    private val store get() = HistoryStore(compose.activity)
    private val old = ConvertRecord("1", "old.pdf", ToolType.SIGN_PDF, 1_000_000, 0, "file:///old.pdf")
    private val new = ConvertRecord("2", "new.pdf", ToolType.IMAGE_TO_PDF, 2_000_000, 2048, "file:///new.pdf")

    @Before fun openHistory() {
        store.add(new)
        // old is added after new, yet the list must show new first, so display order has to follow
        // record time, not insertion.
        store.add(old)
        compose.onNodeWithText("记录").performClick()
    }

    @Test fun listsNewestFirstWithMeta() {
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("new.pdf") < top("old.pdf"))
        // Each row's second line is the tool title, formatSize and formatTime: 2048 bytes shows as
        // 2.0 KB, 0 bytes as 0 B.
        compose.onNodeWithText("图片转PDF · 2.0 KB · ${formatTime(2_000_000)}").assertExists()
        compose.onNodeWithText("PDF签名 · 0 B · ${formatTime(1_000_000)}").assertExists()
    }

    @Test fun opensTheResultInAViewer() {
        compose.onNodeWithText("new.pdf").performClick()
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(new.resultUri), view.action to view.data)
        assertEquals("application/pdf", view.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, which drives the no-viewer message.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("new.pdf").performClick()
        compose.onNodeWithText("没有可以打开 PDF 的应用").assertExists()
    }

    @Test fun sharesTheResult() {
        // Index 0 is the top row, the record named new.
        compose.onAllNodesWithContentDescription("分享或删除")[0].performClick()
        compose.onNodeWithText("分享").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse(new.resultUri), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test fun deletesJustThatRecord() {
        compose.onAllNodesWithContentDescription("分享或删除")[0].performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("new.pdf").assertDoesNotExist()
        compose.onNodeWithText("old.pdf").assertExists()
        // Only the chosen record is removed from storage; the other stays.
        assertEquals(listOf(old), store.load())
    }

    @Test fun clearsTheHistory() {
        compose.onNodeWithText("清空记录").performClick()
        compose.onNodeWithText("暂无转换记录").assertExists()
        assertEquals(emptyList<ConvertRecord>(), store.load())
    }
}
