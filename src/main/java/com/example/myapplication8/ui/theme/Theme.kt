/*
 * Wraps the given content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.myapplication8.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MyApplication8Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
