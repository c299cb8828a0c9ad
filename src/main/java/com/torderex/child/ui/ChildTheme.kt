/*
 * Gives the child app's Compose screens one fixed light Material 3 color scheme, which ChildTheme
 * passes to MaterialTheme.
 */
package com.torderex.child.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors not set here keep the lightColorScheme defaults.
 */
private val scheme = lightColorScheme(
    primary = Color(0xFF1B6FE0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E6FF),
    secondary = Color(0xFFE09A00),
    tertiary = Color(0xFF2E9B4F),
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF142033),
    surface = Color.White,
    onSurface = Color(0xFF142033),
    onSurfaceVariant = Color(0xFF5C6B7A),
)

@Composable
fun ChildTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
