/*
 * Robolectric tests of HistoryStore persistence: the cap of 100 records kept newest first,
 * all-or-nothing rejection of malformed stored data, and a default file size. Some tests write raw
 * JSON straight into the preferences that the store reads.
 */
package com.lorreria.pdf.qjgjx

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = HistoryStore(context)

    private fun record(i: Int) = ConvertRecord("$i", "$i.pdf", ToolType.TEXT_TO_PDF, i.toLong(), 1, "file:///$i.pdf")

    /**
     * commit writes synchronously, so the JSON is stored before the next load. The file and key
     * names must match those HistoryStore uses.
     */
    private fun write(json: String) =
        context.getSharedPreferences("conversion_history", Context.MODE_PRIVATE).edit().putString("records", json).commit()

    @Test fun keepsTheNewestHundredNewestFirst() {
        (1..101).forEach { store.add(record(it)) }
        // 101 adds keep records 101 down to 2; record 1, the oldest, is dropped.
        assertEquals((101 downTo 2).map(::record), store.load())
    }

    @Test fun malformedEntryOrUnknownOperationLoadsEmpty() {
        // The second entry lacks required fields, and one bad entry makes the whole list load as
        // empty.
        write("""[{"id":"1","fileName":"a.pdf","operation":"TEXT_TO_PDF","time":1,"resultUri":"u"},{"id":"2"}]""")
        assertEquals(emptyList<ConvertRecord>(), store.load())
        // An operation name with no matching ToolType also empties the list.
        write("""[{"id":"1","fileName":"a.pdf","operation":"MERGE_PDF","time":1,"resultUri":"u"}]""")
        assertEquals(emptyList<ConvertRecord>(), store.load())
    }

    @Test fun recordWithoutFileSizeReadsZero() {
        write("""[{"id":"1","fileName":"a.pdf","operation":"TEXT_TO_PDF","time":1,"resultUri":"u"}]""")
        // fileSize is absent from this JSON and must read as 0.
        assertEquals(0L, store.load().single().fileSize)
    }
}
