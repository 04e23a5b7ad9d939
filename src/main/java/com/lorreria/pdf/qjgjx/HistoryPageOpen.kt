/*
 * Binds one record to the open callback, so it can run without arguments.
 */
package com.lorreria.pdf.qjgjx

internal class HistoryPageOpen(
    private val onOpen: (ConvertRecord) -> Unit,
    private val record: ConvertRecord
) : Function0<Unit> {
    override fun invoke() = onOpen(record)
}
