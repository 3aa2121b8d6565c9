/*
 * Shows the save button's amber bold text, which switches to an in-progress label while
 * introSaving is true.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.brirerex.app.ui.theme.amber

@Composable
internal fun RowScope.SaveButtonLabel(introSaving: MutableState<Boolean>) {
    Text(
        if (introSaving.value) "保存中…" else "保存",
        color = amber,
        fontWeight = FontWeight.Bold,
    )
}
