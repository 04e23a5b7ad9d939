package com.lorreria.pdf.qjgjx

import android.net.Uri
import androidx.compose.runtime.Composer

// Re-runs the tool grid with the captured arguments on recomposition.
internal class MainActivityLambda13(
    private val item: ToolItem, private val items: List<ToolItem>,
    private val uri: Uri?, private val title: String, private val subtitle: String,
    private val summary: String, private val selected: Boolean, private val detail: String,
    private val enabled: Boolean, private val onClick: () -> Unit,
    private val onOpen: (ConvertRecord) -> Unit, private val onShare: (ConvertRecord) -> Unit,
    private val onRename: (ConvertRecord) -> Unit, private val onDelete: (ConvertRecord) -> Unit,
    private val onDismiss: () -> Unit, private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit, private val index: Int, private val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Composer and change flags come from whoever calls this on recomposition. Every captured
     * value is passed through unchanged, so the grid redraws with exactly what was captured when
     * this object was built.
     */
    override fun invoke(p1: Composer, p2: Int) = ToolGrid(
        item = item, items = items, uri = uri, title = title, subtitle = subtitle,
        summary = summary, selected = selected, detail = detail, enabled = enabled,
        onClick = onClick, onOpen = onOpen, onShare = onShare, onRename = onRename,
        onDelete = onDelete, onDismiss = onDismiss, onConfirm = onConfirm, onCancel = onCancel,
        index = index, count = count, composer = p1, changed = p2
    )
}
