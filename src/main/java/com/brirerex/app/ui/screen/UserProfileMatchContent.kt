/*
 * Draws a profile's compatibility card: a header row with the percentage and an optional bell
 * badge, a progress bar filled from the same percentage, and a caption, followed by a divider. The
 * fateBell state is only read here, and its value decides both whether the badge shows and which
 * caption appears.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/** 匹配度卡片。含匹配度、进度条 + 缘分铃标签。 */
@Composable
internal fun UserProfileMatchContent(percent: Int, fateBell: MutableState<Boolean>) {
    // The background comes before the padding so the card colour fills the padded area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardSurface)
            .padding(horizontal = SPACE_H, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "与你的匹配度",
                color = textMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(8.dp))
            Text("$percent%", color = amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // This weighted spacer takes all leftover row width and pushes the bell badge to the
            // far end.
            Spacer(Modifier.weight(1f))
            // Reading fateBell.value during composition means any change to the state recomposes
            // this card, so the badge and caption update together.
            if (fateBell.value) {
                Text(
                    "🔔 缘分铃",
                    color = textMain,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(brandYellow, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The indicator takes a fraction, so percent is divided by 100: for example, 85 becomes
        // 0.85f.
        val progress = percent.toFloat() / 100f
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = amber,
            trackColor = lightDivider
        )
        Spacer(Modifier.height(8.dp))
        // The caption follows the same flag, showing the bell message when it is set and otherwise
        // explaining how compatibility is computed.
        Text(
            text = if (fateBell.value) "缘分铃响了：你们的属性高度契合，别错过。"
            else "Compatibility is computed from role, play style, preferences and five-dimension attributes, and gets more accurate as you share more.",
            color = textSub,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
    // The divider is emitted after the Column, so it sits outside the card's background and
    // padding.
    ListDivider(Modifier, SPACE_H)
}
