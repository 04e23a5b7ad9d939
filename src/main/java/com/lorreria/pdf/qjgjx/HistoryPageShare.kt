/*
 * Binds one record to the share callback, so it can run without arguments.
 */
package com.lorreria.pdf.qjgjx

internal class HistoryPageShare(
    private val onShare: (ConvertRecord) -> Unit,
    private val record: ConvertRecord
) : Function0<Unit> {
    override fun invoke() = onShare(record)
}
