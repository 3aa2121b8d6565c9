/*
 * Shows a grey optional-field hint whose sample depends on key. "height" and "weight" each have
 * their own sample, and every other key gets the default.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brirerex.app.ui.theme.textSub

@Composable
private fun OptionalFieldHint(key: String) {
    Text(
        "选填，如 " + when (key) {
            "height" -> "170cm"
            "weight" -> "55kg"
            else -> "设计师"
        },
        color = textSub,
    )
}
