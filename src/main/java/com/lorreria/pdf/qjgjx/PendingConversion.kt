package com.lorreria.pdf.qjgjx

import android.net.Uri

/**
 * Private at top level, so only this file can use it; signature may be null.
 */
private data class PendingConversion(
    val tool: ToolType,
    val sources: List<Uri>,
    val signature: Uri?,
    val text: String,
    val watermark: String,
    val outputName: String
)
