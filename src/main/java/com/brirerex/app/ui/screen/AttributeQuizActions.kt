/*
 * Renders the quiz's bottom action button in one of two modes, chosen by whether the result state
 * holds a value. With a result, it shows a finish button that calls onDone and then onBack.
 * Otherwise it counts unanswered questions from the paper's total and the size of the answers map.
 * The submit button is enabled only when none remain and no submission is running. It passes the
 * shared state holders to submit, which stores the result and clears submitting when the request
 * ends, switching this composable to the finish mode.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1QuizPaper
import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.ui.theme.R_PILL_LG
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope

@Composable
private fun AttributeQuizActions(
    onDone: () -> Unit,
    onBack: () -> Unit,
    paper: V1QuizPaper?,
    context: android.content.Context,
    scope: CoroutineScope,
    result: MutableState<V1QuizResult?>,
    answers: MutableState<Map<Int, Int>>,
    submitting: MutableState<Boolean>,
    paperState: MutableState<V1QuizPaper?>,
    takenToday: MutableState<Boolean>,
) {
    // Bottom action, above the navigation inset.
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(SPACE_H, 12.dp),
    ) {
        // The mode is read on every recomposition, so once submit stores a result this branch
        // replaces the submit button without any other signal.
        if (result.value != null) {
            Button(
                onClick = { onDone(); onBack() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(R_PILL_LG),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandYellow,
                ),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) { Text("\u56de\u5230\u9996\u9875", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        } else {
            // A null paper counts as zero questions, so with no paper remain is 0 and only the
            // submitting flag decides whether the button is enabled.
            val total = paper?.total ?: 0
            // coerceAtLeast keeps remain at or above zero even if the answers map holds more
            // entries than total. For example, total 10 with 7 answers gives remain 3 and a
            // disabled button.
            val remain = (total - answers.value.size).coerceAtLeast(0)
            val canSubmit = remain == 0 && !submitting.value
            Button(
                onClick = { submit(context, scope, submitting, paperState, answers, result, takenToday) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                shape = RoundedCornerShape(R_PILL_LG),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandYellow,
                    disabledContainerColor = surfaceMuted,
                    disabledContentColor = textSub,
                ),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) {
                // The label is picked in order: the in-progress text while submitting, then the
                // remaining count when remain is above zero, then the submit prompt. The muted
                // text colour is used only while questions remain and nothing is being submitted.
                Text(
                    if (submitting.value) "\u7b97\u5206\u4e2d\u2026"
                    else if (remain > 0) "\u8fd8\u6709 $remain \u9898\u672a\u7b54" else "\u63d0\u4ea4\uff0c\u770b\u6211\u7684\u5c5e\u6027",
                    color = if (remain != 0 && !submitting.value) textSub else textMain,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
