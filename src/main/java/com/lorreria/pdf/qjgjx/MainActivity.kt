/*
 * Hosts the Compose UI. On creation it applies WpsToolTheme, fills the screen with a vertical
 * gradient from the theme background to a translucent surface variant, and draws WpsToolApp on
 * top.
 */
package com.lorreria.pdf.qjgjx

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WpsToolTheme {
                // The gradient colors are read inside the theme, so they follow its color scheme.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.background,
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f)
                                )
                            )
                        )
                ) {
                    // WpsToolApp is the box's only child, so it draws over the gradient.
                    WpsToolApp()
                }
            }
        }
    }
}
