/*
 * Supplies the shared palette, the light Material colour scheme built from it, and display
 * formatting for byte sizes and timestamps.
 */
package com.lorreria.pdf.qjgjx

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val Blue = Color(0xFF2F6BFF)
val Ink = Color(0xFF1F2937)
val Muted = Color(0xFF6B7280)
val Border = Color(0xFFE3E8F0)

@Composable
fun WpsToolTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Blue,
        onSurface = Ink,
        onSurfaceVariant = Muted,
        outline = Border,
        background = Color(0xFFF7F9FC),
        surfaceVariant = Color(0xFFE6EEFF)
    ),
    content = content
)

/**
 * Uses 1024-based units with one decimal: 1023 gives "1023 B", 2048 gives "2.0 KB", 1536 gives
 * "1.5 KB", and anything from 1048576 bytes up is shown in MB.
 */
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
}

/**
 * Uses the device's default locale and time zone, so the same timestamp can print differently on
 * different devices.
 */
fun formatTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
