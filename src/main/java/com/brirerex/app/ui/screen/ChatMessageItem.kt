package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import androidx.compose.foundation.lazy.LazyItemScope
import com.brirerex.app.data.model.ConvMessage
import com.brirerex.app.data.model.ConvReveal
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.textMain

// Chat bubble row for one message: own messages sit on the right with the time and read mark,
// other messages sit on the left with an avatar.
@Composable
private fun BubbleRow(
    message: ConvMessage,
    peerAvatar: String,
    lastOfRun: Boolean,
    blurred: Boolean = false,   // 匿名未对等时为 true：对方头像占位，图片隐藏
) {
    val isVoice = message.type == "voice"
    val isImage = message.type == "image"
    if (message.mine) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Column(horizontalAlignment = Alignment.End) {
                // The 5dp bottom-end corner gives own bubbles a tail on the right.
                Box(
                    Modifier
                        .widthIn(max = 248.dp)
                        .clip(RoundedCornerShape(16.dp, 16.dp, 5.dp, 16.dp))
                        .background(brandYellow)
                        .padding(horizontal = 13.dp, vertical = 9.dp)
                ) { MsgBody(message, isVoice) }
                // The read mark lives inside this label, so it is hidden whenever lastOfRun is
                // false and the time is blank, even if the message was read.
                if (lastOfRun || message.time.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    // The separator is added only when a time was written, so a read message with
                    // a blank time shows just "已读", and one with time "10:32" shows "10:32 · 已读".
                    val t = buildString { append(message.time); if (message.isRead) { if (isNotEmpty()) append(" · "); append("已读") } }
                    Text(t, color = Color(0xFFB3B9C1), fontSize = 10.sp)
                }
            }
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The blurred placeholder wins over any avatar address, so the URL is ignored while
            // blurred.
            if (blurred) {
                // 匿名未对等：对方头像用 😶 占位
                Box(Modifier.size(28.dp).clip(CircleShape).background(Color(0xFFE3D6C6)), contentAlignment = Alignment.Center) {
                    Text("😶", fontSize = 13.sp)
                }
            } else if (peerAvatar.isBlank()) {
                // 没有头像地址时用名字首字占位
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(stroke),
                    contentAlignment = Alignment.Center,
                ) {
                    val ch = message.senderName.take(1)
                    // An empty or whitespace-led sender name falls back to "圈".
                    Text(ch.ifBlank { "圈" }, color = textSub, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                AsyncImage(
                    model = peerAvatar, contentDescription = null,
                    modifier = Modifier.size(28.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            // All three avatar branches are 28dp, so this gap keeps bubbles aligned.
            Spacer(Modifier.width(9.dp))
            // The 5dp bottom-start corner puts the tail on the avatar side.
            Box(
                Modifier
                    .widthIn(max = 248.dp)
                    .clip(RoundedCornerShape(16.dp, 16.dp, 16.dp, 5.dp))
                    .background(cardSurface)
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Blurring hides only image content; text and voice messages from the other side
                // still render normally.
                if (blurred && isImage) Text("🔒 揭面后可见图片", color = textSub, fontSize = 13.sp) else MsgBody(message, isVoice)
            }
        }
    }
}

// Body of a chat bubble: either a row of bars with the message text as a length,
// or the plain message text.
@Composable
private fun MsgBody(message: ConvMessage, isVoice: Boolean) {
    if (isVoice) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("▶", fontSize = 14.sp, color = textMain)
            Spacer(Modifier.width(8.dp))
            // 语音波形
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Bar heights are fixed, so every voice message draws the same nine bars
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
        // Other messages show the content as-is, blank included, with slightly tightened letter
        // spacing.
        Text(message.content, fontSize = 15.sp, color = textMain, lineHeight = 22.sp, letterSpacing = (-0.1).sp)
    }
}

/** 取消息所属"天"的键（day 为空时退化到 time 的前 5 位） */
private fun dayKey(m: ConvMessage): String =
    if (m.day.isNotBlank()) m.day else m.time.take(5)

// One row of the conversation: a day label when the day changes from the message before, then the
// bubble. The peer's avatar is hidden behind the placeholder while the pair is still masked.
@Composable
internal fun LazyItemScope.MessageItem(
    bubbles: List<ConvMessage>,
    idx: Int,
    m: ConvMessage,
    avatarUrl: String,
    reveal: ConvReveal,
) {
    Column(Modifier.fillMaxWidth()) {
        val day = dayKey(m)
        if (day.isNotBlank() && (idx == 0 || dayKey(bubbles[idx - 1]) != day)) {
            Box(Modifier.fillMaxWidth().padding(bottom = 10.dp), contentAlignment = Alignment.Center) {
                Text(day, color = textSub, fontSize = 11.sp)
            }
        }
        // The time label closes each run of messages from one side.
        val lastOfRun = idx == bubbles.lastIndex || bubbles[idx + 1].mine != m.mine
        BubbleRow(m, avatarUrl, lastOfRun, blurred = reveal.masked)
    }
}
