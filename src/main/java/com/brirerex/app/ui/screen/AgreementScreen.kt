/*
 * Renders the community agreement screen: a back bar, a status banner for signed or unsigned, the
 * full agreement text and, only while the agreement is loaded and unsigned, a sign button. The
 * agreement is fetched through V1Call inside a LaunchedEffect keyed on a counter. A successful
 * sign request bumps that counter, which fetches the agreement again and redraws the banner and
 * the button from the fresh data. Until the first successful load, fallback title, version and
 * loading text are shown and no button is drawn.
 */
package com.brirerex.app.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1Agreement
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.R_CARD
import com.brirerex.app.ui.theme.R_INPUT
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.amberSoft
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.launch

/**
 * 社区公约页：
 *  - 顶部 NavBar「社区公约」+ 状态提示条（已签署 vX / 尚未签署）
 *  - 公约全文滚动阅读
 *  - 底部「我已满 18 周岁，同意并签署」按钮；仅尚未签署时绘制，签署成功后重新加载公约
 */
@Composable
fun AgreementScreen(onBack: () -> Unit = {}) {
    // Holds the last successfully loaded agreement. It stays null until a load succeeds, and a
    // failed reload keeps the previous value.
    var info by remember { mutableStateOf<V1Agreement?>(null) }
    // True while a sign request is in flight. It disables the button's click and dims its
    // background, so repeated taps cannot send duplicate requests.
    var signing by remember { mutableStateOf(false) }
    // Used only as a reload trigger. Incrementing it restarts the LaunchedEffect below.
    var tick by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs on first composition and again whenever tick changes. A result whose ok is false is
    // dropped silently, so a failed load shows no error and keeps the placeholders or the older
    // data.
    LaunchedEffect(tick) {
        val r = V1Call.run { ApiProvider.apiV1.agreement() }
        if (r.ok) info = r.data
    }
    // Copied into a local val so that, after null and signed checks, the code below can use
    // agreement.signedAt and agreement.version through smart casts.
    val agreement = info
    // The whole page, back bar included, scrolls as one column.
    Column(Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().background(cardSurface).padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回",
                Modifier.size(22.dp).clickable { onBack() }, tint = textMain)
            Spacer(Modifier.width(12.dp))
            Text("社区公约", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            // 状态提示条
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(R_INPUT))
                    .background(if (agreement?.signed == true) brandSoft else amberSoft)
                    .padding(12.dp),
            ) {
                Column {
                    // When signed is true but version is null, the text ends with a bare "v".
                    Text(
                        if (agreement?.signed == true) "你已签署 v${agreement?.version ?: ""}" else "尚未签署",
                        color = amber, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The time is cut to 16 characters and 'T' becomes a space, so an ISO-style
                    // "YYYY-MM-DDThh:mm:ss" value shows as "YYYY-MM-DD hh:mm". A null signedAt
                    // shows an empty time.
                    Text(
                        if (agreement?.signed == true) "签署时间：${(agreement.signedAt ?: "").take(16).replace('T', ' ')}"
                        else "本社区仅限年满 18 周岁的成年人使用，请先阅读并签署。",
                        color = textSub, fontSize = 11.5.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // 公约全文
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(R_CARD)).background(cardSurface).padding(14.dp)) {
                // Before the first successful load, this fallback title is shown, along with
                // version "1.0" and the loading text.
                Text(agreement?.title ?: "斯慕圈社区公约", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "版本 v${agreement?.version ?: "1.0"}",
                    color = textSub, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                )
                Text(
                    agreement?.text ?: "正在加载公约全文…",
                    color = textSub, fontSize = 12.5.sp, lineHeight = 21.sp,
                )
            }
            Spacer(Modifier.height(16.dp))
            // 签署（未签即绘制）
            if (agreement != null && !agreement.signed) {
                // The button is drawn only when loaded data reports signed as false. It disappears
                // only after a reload returns signed as true, not at the moment the sign call
                // succeeds.
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(R_INPUT))
                        .background(if (signing) brandYellow.copy(alpha = .55f) else brandYellow)
                        .clickable(enabled = !signing) {
                            // Set before launching, so the button is disabled in the next
                            // recomposition, before the network call returns.
                            signing = true
                            scope.launch {
                                // Sends back the exact version that was displayed, as a single
                                // "version" entry in the request body.
                                val r = V1Call.run { ApiProvider.apiV1.signAgreement(mapOf("version" to agreement.version)) }
                                // Cleared on every outcome, so the button becomes usable again
                                // after a failure.
                                signing = false
                                if (r.ok) {
                                    Toast.makeText(ctx, "签署成功", Toast.LENGTH_SHORT).show()
                                    // Triggers a refetch, so the banner, the signing time and the
                                    // button visibility come from the server rather than from
                                    // local state.
                                    tick++
                                } else {
                                    // Shows the server message when it is not blank, and otherwise
                                    // a generic retry message.
                                    Toast.makeText(ctx, r.msg.ifBlank { "签署失败，请稍后重试" }, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .padding(vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (signing) "签署中…" else "我已满 18 周岁，同意并签署",
                        color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Bottom spacing, so the last element is not flush with the edge of the scrolled page.
            Spacer(Modifier.height(26.dp))
        }
    }
}
