/*
 * A back button that draws a text glyph instead of an icon and calls onBack when clicked.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.textMain

@Composable
internal fun GlyphBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Text("‹", color = textMain, fontSize = 28.sp) }
}
