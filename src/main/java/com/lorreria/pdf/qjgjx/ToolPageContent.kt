/*
 * Applies fixed tool-grid arguments to a LazyListScope by calling ToolGrid with that scope as its
 * builder.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.foundation.lazy.LazyListScope

// Builds the lazy list content from the captured arguments.
internal class ToolPageContent(
    private val expanded: Boolean, private val items: List<ToolItem>,
    private val title: String, private val subtitle: String, private val label: String,
    private val onItemClick: (ToolItem) -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * Only the scope varies between calls; every other argument stays as captured.
     */
    override fun invoke(scope: LazyListScope) = ToolGrid(
        expanded = expanded, items = items, title = title, subtitle = subtitle,
        label = label, onItemClick = onItemClick, builder = scope
    )
}
