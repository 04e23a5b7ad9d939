/*
 * Describes one tool for display: the ToolType it stands for, its texts, its icon and two colors.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ToolItem(
    val type: ToolType,
    val title: String,
    val description: String,
    val icon: ImageVector,
    val color: Color,
    val background: Color
)
