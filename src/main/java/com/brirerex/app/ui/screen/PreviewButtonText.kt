/*
 * Amber label for a preview-playback button.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.brirerex.app.ui.theme.amber

@Composable
private fun RowScope.PreviewButtonText(playing: MutableState<Boolean>) {
    // Reading playing.value recomposes the label on change: true shows the stop text, false the
    // listen text.
    Text(
        text = if (playing.value) "停止" else "试听",
        color = amber,
        fontSize = 13.sp,
    )
}
