package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.ConvMessage
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

// Body of a chat bubble: either a row of bars with the message text as a length,
// or the plain message text.
@Composable
private fun MsgBody(message: ConvMessage, marked: Boolean) {
    if (marked) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("▶", fontSize = 14.sp, color = textMain)
            Spacer(Modifier.width(8.dp))
            // 语音波形
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Bar heights are fixed, so every marked message draws the same nine bars
                // regardless of its content; they align to the top edge.
                listOf(8, 14, 10, 16, 12, 18, 9, 13, 7).forEach { h ->
                    Box(
                        Modifier.width(3.dp).height(h.dp)
                            .clip(RoundedCornerShape(2.dp)).background(amber)
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Blank or whitespace-only content shows "12" instead, so the label never renders as a
            // lone ″ mark.
            Text("${message.content.ifBlank { "12" }}″", fontSize = 13.sp, color = textSub)
        }
    } else {
        // Unmarked messages show the content as-is, blank included, with slightly tightened letter
        // spacing.
        Text(message.content, fontSize = 15.sp, color = textMain, lineHeight = 22.sp, letterSpacing = (-0.1).sp)
    }
}

/** 取消息所属"天"的键（day 为空时退化到 time 的前 5 位） */
private fun dayKey(m: ConvMessage): String =
    if (m.day.isNotBlank()) m.day else m.time.take(5)
