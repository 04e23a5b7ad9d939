/*
 * Holds one history entry, which HistoryStore stores as a JSON object.
 */
package com.lorreria.pdf.qjgjx

data class ConvertRecord(
    val id: String,
    val fileName: String,
    val operation: ToolType,
    val time: Long,
    val fileSize: Long,
    val resultUri: String
)
