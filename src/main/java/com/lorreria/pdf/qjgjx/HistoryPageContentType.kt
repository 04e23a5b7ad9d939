/*
 * Maps a list index to its item's content type; the index must lie within items.
 */
package com.lorreria.pdf.qjgjx

internal class HistoryPageContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
