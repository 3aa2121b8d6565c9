/*
 * Bold amber label for a record button, chosen from upload and recording state.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brirerex.app.ui.theme.amber

@Composable
private fun RowScope.RecordButtonText(
    uploading: MutableState<Boolean>,
    voiceUrl: MutableState<String>,
) {
    Text(
        text = when {
            // Checked first, so uploading overrides the URL check.
            uploading.value -> "上传中"
            // A non-blank voiceUrl offers re-recording; a blank or whitespace-only URL falls
            // through to the add label.
            voiceUrl.value.isNotBlank() -> "重录"
            else -> "录音+1"
        },
        color = amber,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
