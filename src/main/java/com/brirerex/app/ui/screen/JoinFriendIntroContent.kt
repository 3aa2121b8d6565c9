/*
 * Renders a multi-line self-introduction input, passing 5 to JoinInput, with a live character
 * counter under it; the caller owns the text state.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.textSub

@Composable
internal fun ColumnScope.JoinFriendIntroContent(
    selfIntroState: MutableState<String>,
) {
    JoinInput(
        selfIntroState.value,
        { next ->
            // Input beyond 4000 characters is ignored
            if (next.length <= 4000) {
                selfIntroState.value = next
            }
        },
        "说说你的性格、平时喜欢做什么、想找什么样的人……",
        5,
    )
    // The counter uses String.length, which counts UTF-16 code units, so an emoji can count as two
    // toward the 4000 cap.
    Text(
        text = selfIntroState.value.length.toString() + " / 4000",
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        color = textSub,
        fontSize = 11.sp,
    )
}
