/*
 * Draws one history entry as a clickable card row for a lazy list, reading the record at the given
 * index from the list passed in at construction. Tapping the card calls the open callback, and
 * tapping the trailing icon button calls the share callback. Each callback is wrapped per record
 * and remembered, so the click targets stay stable across recompositions. Between them sit an icon
 * tile chosen by the record's operation, the file name, and a one-line summary of operation, size
 * and time.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 记录列表
class HistoryItemContent(
    private val items: List<ConvertRecord>,
    private val onOpen: (ConvertRecord) -> Unit,
    private val onShare: (ConvertRecord) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this lookup throws, so the lazy list's item count
        // has to match the list held here.
        val record = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(8.dp))
                .border(1.dp, Border, RoundedCornerShape(8.dp))
                // 记录打开动作引用，Compose 不会认为每次都变
                .clickable(onClick = remember(onOpen, record) { HistoryPageOpen(onOpen, record) })
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        Color(0xFFEAF3FF),
                        RoundedCornerShape(7.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // With no content description, accessibility services treat the icon as
                // decorative, and the file name text below carries the meaning.
                Icon(
                    imageVector = iconFor(record.operation),
                    contentDescription = null,
                    tint = Blue,
                    modifier = Modifier.size(24.dp)
                )
            }
            // Weight 1 gives this column all the width left after the icon tile and the share
            // button, which keeps the button at the row's end while long names are cut with an
            // ellipsis.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(
                    text = record.fileName,
                    color = Ink,
                    fontWeight = FontWeight.Medium,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Joins the operation title, the formatted size and the formatted time with middle
                // dots into a single line.
                val meta = "${titleFor(record.operation)} · ${formatSize(record.fileSize)} · ${formatTime(record.time)}"
                Text(
                    text = meta,
                    color = Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 5.dp)
                )
            }
            // Keyed on both the callback and the record, so a new share action is built only when
            // either of them changes.
            val shareAction = remember(onShare, record) { HistoryPageShare(onShare, record) }
            IconButton(onClick = shareAction) {
                Icon(
                    imageVector = Icons.Outlined.Share,
                    contentDescription = "分享或删除",
                    tint = Muted
                )
            }
        }
    }
}
