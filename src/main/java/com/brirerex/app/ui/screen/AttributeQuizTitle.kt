/*
 * Shows the quiz title, choosing one of two fixed labels depending on whether the result state is
 * still null, so the title changes once a result is stored.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.ui.theme.textMain

@Composable
private fun AttributeQuizTitle(result: MutableState<V1QuizResult?>) {
    Text(
        if (result.value == null) "\u5c5e\u6027\u6d4b\u8bd5" else "\u4f60\u7684\u5c5e\u6027",
        color = textMain,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}
