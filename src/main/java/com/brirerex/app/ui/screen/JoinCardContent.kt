/*
 * Shows the seeking text input, then a label and a set of interest chips. Every edit is written
 * straight back into the MutableState holders passed in by the caller.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.JoinCardContent(seeking: MutableState<String>, interests: MutableState<Set<String>>) {
    JoinInput(seeking.value, { seeking.value = it }, "例如：希望先线上聊一段时间")
    Spacer(Modifier.height(12.dp))
    JoinLabel("兴趣标签（可多选）")
    // Each tap toggles that value in the set: a present value is removed, an absent one added. For
    // example, {a} tapped with b gives {a, b}, and tapping a then gives {b}.
    FlowChips(JOIN_INTERESTS.map { it to it }, interests.value) { v ->
        interests.value = if (v in interests.value) interests.value - v else interests.value + v
    }
}
