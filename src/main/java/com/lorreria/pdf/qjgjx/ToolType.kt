/*
 * Lists the operations; HistoryStore saves their names and restores them with valueOf.
 */
package com.lorreria.pdf.qjgjx

enum class ToolType {
    IMAGE_TO_PDF,
    SCAN_TO_PDF,
    TEXT_TO_PDF,
    WATERMARK_PDF,
    SIGN_PDF
}
