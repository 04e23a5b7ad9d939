/*
 * Defines the fixed catalog of tool cards and draws the tools page and the two-tab bar. Tools
 * holds each tool's type, title, description, icon and colours, and iconFor and titleFor look
 * entries up by type. ToolGrid is not composable itself: it only registers items on the
 * LazyListScope it is handed, and the lazy list composes them later. BottomNavigation reports a
 * tab index and leaves storing it to the caller.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * List order is the card order on screen. iconFor and titleFor take the first match by type, so a
 * ToolType missing from this list makes them throw NoSuchElementException.
 */
val Tools = listOf(
    ToolItem(ToolType.IMAGE_TO_PDF, "图片转PDF", "选择一张或多张图片，每张一页 A4", Icons.Outlined.AccountBox, Blue, Color(0xFFEAF3FF)),
    ToolItem(ToolType.SCAN_TO_PDF, "扫描转PDF", "用相机拍下文档，保存为 PDF", Icons.Outlined.Search, Color(0xFF0E8A5F), Color(0xFFE5F6EE)),
    ToolItem(ToolType.TEXT_TO_PDF, "文字转PDF", "输入文字，自动换行分页", Icons.Outlined.Create, Color(0xFF7C3AED), Color(0xFFF1EAFE)),
    ToolItem(ToolType.WATERMARK_PDF, "PDF加水印", "在 PDF 每一页加上文字水印", Icons.Outlined.Lock, Color(0xFFC2410C), Color(0xFFFFF0E5)),
    ToolItem(ToolType.SIGN_PDF, "PDF签名", "把签名图片放到 PDF 最后一页", Icons.Outlined.CheckCircle, Color(0xFFBE123C), Color(0xFFFDE8EE))
)

/**
 * Scans the five entries in order; the icon belongs to the first entry whose type matches.
 */
fun iconFor(type: ToolType) = Tools.first { it.type == type }.icon

/**
 * WpsToolApp builds output file names from this title, so changing a title changes the suggested
 * names of new PDFs.
 */
fun titleFor(type: ToolType) = Tools.first { it.type == type }.title

/**
 * Adds three kinds of items to builder in order: a header, the section label, then one item per
 * row of cards. It is given its scope by ToolPageContent, which calls it with the arguments it
 * captured.
 */
fun ToolGrid(
    expanded: Boolean,
    items: List<ToolItem>,
    title: String,
    subtitle: String,
    label: String,
    onItemClick: (ToolItem) -> Unit,
    builder: LazyListScope
) {
    // The header is its own list item, so it scrolls away with the cards instead of staying fixed.
    builder.item {
        Column(Modifier.padding(vertical = 8.dp)) {
            Text(title, color = Ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
    // The label is a separate item so the list's spacing also separates it from the header and the
    // first row.
    builder.item { Text(label, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
    // An expanded (wide) window lays the cards two to a row.
    builder.items(items.chunked(if (expanded) 2 else 1)) { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card has weight 1f, so two cards in a row split its width evenly. In an
            // expanded grid the five tools chunk into rows of 2, 2 and 1, and the lone last card
            // spans the full width.
            row.forEach { item ->
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .border(1.dp, Border, RoundedCornerShape(8.dp))
                        .clickable { onItemClick(item) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 44dp tinted tile behind a 24dp icon leaves a 10dp margin on each side.
                    Box(
                        modifier = Modifier.size(44.dp).background(item.background, RoundedCornerShape(7.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // No content description, because the title text beside the icon already
                        // names the card.
                        Icon(item.icon, contentDescription = null, tint = item.color, modifier = Modifier.size(24.dp))
                    }
                    // The start padding keeps the text 12dp clear of the icon tile.
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(item.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(item.description, color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
    }
}

/**
 * Index 0 is the tools tab and 1 is the history tab. An item shows as selected only when its index
 * equals selected.
 */
@Composable
fun BottomNavigation(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar {
        // A tab's index is its position in this list, so reordering or inserting tabs changes what
        // each index means to callers.
        listOf("工具" to Icons.Outlined.Build, "记录" to Icons.AutoMirrored.Outlined.List).forEachIndexed { i, (label, icon) ->
            NavigationBarItem(
                selected = selected == i,
                onClick = { onSelect(i) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) }
            )
        }
    }
}
