/*
 * Maps a list index to its item's key; the index must lie within items.
 */
package com.lorreria.pdf.qjgjx

internal class HistoryPageKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
