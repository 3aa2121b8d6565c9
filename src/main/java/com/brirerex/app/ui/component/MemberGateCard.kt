/*
 * Renders a full-screen membership gate with an optional back control, a round icon badge, the
 * caller's title and description, an unlock button and a fixed footer line. Two funnel events go
 * through ApiProvider.api.funnel, both tagged with the caller's source. One is sent when the card
 * enters composition and one on each button press. Both reports run in coroutines, and
 * reportFunnel swallows any exception from them, so a network failure does not stop the card from
 * showing or the plans callback from running.
 */
package com.brirerex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.FS_BACK
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

import kotlinx.coroutines.launch

/**
 * Both the view and the click reports go through this function, so they share the same error
 * handling. Because it suspends, the composable calls it from LaunchedEffect and from a remembered
 * scope.
 */
private suspend fun reportFunnel(event: String, ctx: String) {
    try {
        ApiProvider.api.funnel(event = event, ctx = ctx)
    } catch (e: Exception) {
        // Funnel reporting is best-effort; failures are ignored.
    }
}

@Composable
fun MemberGateCard(
    title: String,
    desc: String,
    onOpenPlans: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    /** 漏斗来源标识 */
    source: String = "app"
) {
    // Remembered across recompositions so the non-suspend click handler can start a suspend
    // report; its coroutines are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    // 漏斗：曝光（每次展示会员门禁各记一次）
    LaunchedEffect(Unit) { reportFunnel("paywall_view", source) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(pageBg)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The back row and its 12 dp gap appear only when the caller passes onBack, so without it
        // the badge sits directly at the top of the centered column.
        if (onBack != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    "\u2039",
                    modifier = Modifier.align(Alignment.CenterStart)
                        .clip(CircleShape).clickable { onBack() }.padding(horizontal = 8.dp),
                    color = textMain, fontSize = FS_BACK, fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape)
                .background(brandYellow.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Text("\uD83D\uDD12", fontSize = 32.sp)
        }
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = title,
            color = textMain, fontSize = FS_SUB, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Padding comes after background and clip, so the 16 dp inset lies inside the rounded card
        // colour rather than around it.
        Text(
            text = desc,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(cardSurface).padding(16.dp),
            color = textSub, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The click report is launched but not awaited, so onOpenPlans runs in the same click
        // without waiting for the network request.
        Button(
            onClick = {
                // 漏斗：点击
                scope.launch { reportFunnel("paywall_click", source) }
                onOpenPlans()
            }, modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(23.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandYellow)
        ) { Text("\u2605 \u89e3\u9501\u5168\u90e8", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
        Spacer(modifier = Modifier.height(10.dp))
        // The footer is fixed and does not depend on title or desc, so it reads the same on every
        // gate.
        Text(
            "\u5f00\u901a\u540e\u5373\u53ef\u79c1\u4fe1 \u00b7 \u8bc4\u8bba \u00b7 \u70b9\u8d5e \u00b7 \u6536\u85cf \u00b7 \u5173\u6ce8 \u00b7 \u770b\u5168\u6587",
            color = textSub, fontSize = 11.sp, textAlign = TextAlign.Center
        )
    }
}
