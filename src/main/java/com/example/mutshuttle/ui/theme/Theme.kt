/*
 * Wraps the app content in Material 3 with a light colour scheme whose primary and secondary
 * colours are the university red and maroon; every other colour keeps the Material default.
 */
package com.example.mutshuttle.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val MutRed = Color(0xFFC10230)
private val MutMaroon = Color(0xFF740315)

/** ธีมของแอป — สีประจำมหาวิทยาลัย */
@Composable
fun MUTShuttleTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = MutRed, secondary = MutMaroon),
        content = content,
    )
}
