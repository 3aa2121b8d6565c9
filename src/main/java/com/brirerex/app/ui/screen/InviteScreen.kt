/*
 * Renders the invite center: a back-arrow header, then a spinner, an error text or the loaded
 * invite data, checked in that order of priority. Three state holders (the invite data, a loading
 * flag and an error message) are created here and handed to InviteLoader once on first
 * composition, so whatever the loader writes into them decides which branch is drawn. The loaded
 * view shows the invite code with a copy button, three summary figures, a share button, the
 * commission records and rule lines built from the same data. NumCell and RuleLine are private
 * helpers that only this screen calls.
 */
package com.brirerex.app.ui.screen

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.InviteData
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.launch

/** "推广中心"：我的邀请码、邀请人数、累计收益，以及佣金明细。 */
@Composable
fun InviteScreen(onBack: () -> Unit) {
    // The MutableState objects are kept, not just delegated values, because InviteLoader receives
    // the holders themselves and writes through them; the by-delegates below only give this
    // composable shorter names for the same state.
    val inviteState = remember { mutableStateOf<InviteData?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val invite by inviteState
    var loading by loadingState
    var error by errorState
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recomposition; loading and error are reset first so a stale error cannot hide the spinner.
    LaunchedEffect(Unit) {
        loading = true; error = null
        scope.launch {
            InviteLoader(inviteState, errorState, loadingState).load()
        }
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().height(52.dp).background(pageBg), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(44.dp).fillMaxHeight().clickable { onBack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = textMain)
            }
            Text("推广中心", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textMain)
        }

        when {
            // Branch order matters: loading wins over error, and error wins over data. If loading
            // is false, error is null and invite is still null, no branch matches and only the
            // header is drawn.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.dp, color = amber)
            }
            error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error!!, fontSize = 13.sp, color = dangerRed)
            }
            invite != null -> {
                // The non-null snapshot is taken once so the click lambdas below capture a plain
                // InviteData and need no further null checks.
                val iv = invite!!
                // weight(1f) gives the scrolling column all the height left under the 52dp header
                // row.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = SPACE_H),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // 邀请码卡片
                    Column(
                        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(18.dp))
                            .background(Brush.linearGradient(listOf(BrownTop, BrownMid, BrownLow))).padding(18.dp),
                    ) {
                        Text("我的邀请码", fontSize = 11.sp, color = GoldText.copy(alpha = 0.6f), letterSpacing = 0.4.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A blank code is shown as a dash placeholder, but the copy button
                            // still copies iv.code as it is, which would put a blank string on the
                            // clipboard.
                            Text(
                                (iv.code.ifBlank { "——————" }), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
                                color = GoldText, letterSpacing = 3.sp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Box(
                                Modifier.height(26.dp).clip(RoundedCornerShape(13.dp))
                                    .background(Color.White.copy(alpha = 0.08f))
                                    .clickable { clipboard.setText(AnnotatedString(iv.code)) }.padding(horizontal = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text("复制", fontSize = 11.5.sp, fontWeight = FontWeight.Bold, color = GoldText) }
                        }
                        Spacer(Modifier.height(16.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            NumCell(iv.invited.toString(), "已邀请")
                            Spacer(Modifier.width(26.dp))
                            NumCell("¥" + fmt(iv.total), "累计收益")
                            Spacer(Modifier.width(26.dp))
                            // Pending amount is total minus settled, floored at zero: total 120.5
                            // and settled 80 show ¥ plus fmt(40.5); settled 130 would give -9.5
                            // and is shown as ¥ plus fmt(0.0).
                            NumCell("¥" + fmt((iv.total - iv.settled).coerceAtLeast(0.0)), "待结算")
                        }
                        Spacer(Modifier.height(16.dp))
                        // 复制邀请文案，并打开系统分享弹窗
                        Box(
                            Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(20.dp)).background(brandYellow)
                                .clickable {
                                    // The same text is copied first and then shared, so the user
                                    // still has it on the clipboard if the share sheet does not
                                    // open.
                                    val text = "我在斯慕圈，邀请码 " + iv.code + "，注册时填一下就能找到我。"
                                    clipboard.setText(AnnotatedString(text))
                                    // runCatching drops any exception from startActivity, for
                                    // example when no app can handle ACTION_SEND, so the click
                                    // cannot crash the screen.
                                    runCatching {
                                        val intent = Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_TEXT, text)
                                        }
                                        context.startActivity(Intent.createChooser(intent, "分享邀请"))
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("↑", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = textMain)
                                Spacer(Modifier.width(6.dp))
                                Text("分享邀请链接", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = textMain)
                            }
                        }
                    }

                    // 收益明细
                    Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("收益明细", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = textMain)
                        Spacer(Modifier.weight(1f))
                        // This label is fixed text; the list below is shown exactly as received,
                        // with no date filtering here.
                        Text("近 30 天", fontSize = 11.5.sp, color = Color(0xFF98A0AA))
                    }
                    Column(
                        Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(cardSurface)
                            .padding(horizontal = 14.dp, vertical = 2.dp),
                    ) {
                        // An empty list shows a single hint row instead of records, so the card
                        // never renders empty.
                        if (iv.list.isEmpty()) {
                            Box(Modifier.fillMaxWidth().padding(vertical = 26.dp), contentAlignment = Alignment.Center) {
                                Text("还没有佣金记录，邀请好友开通会员后自动结算", fontSize = 12.5.sp, color = Color(0xFFA8AFB8))
                            }
                        } else {
                            iv.list.forEachIndexed { idx, r ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // A blank nickname falls back to a generic user label so
                                        // the sentence stays readable.
                                        val who = r.nickname.ifBlank { "斯慕圈用户" }
                                        Text("好友「$who」开通会员", fontSize = 13.5.sp, color = textMain)
                                        Spacer(Modifier.height(2.dp))
                                        Text(r.timeAgo, fontSize = 11.sp, color = Color(0xFF98A0AA))
                                    }
                                    Column(horizontalAlignment = Alignment.End) {
                                        // Only a strictly positive amount shows as +¥ in the price
                                        // color; zero or negative shows a plain dash in the main
                                        // text color.
                                        Text(
                                            if (r.amount > 0) "+¥" + fmt(r.amount) else "—",
                                            fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            color = if (r.amount > 0) PriceRed else textMain,
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        // Only the exact strings "paid" and "settled" count as
                                        // settled; any other status, including an unknown or empty
                                        // one, shows the pending badge.
                                        val settled = r.status == "paid" || r.status == "settled"
                                        Box(
                                            Modifier.clip(RoundedCornerShape(8.dp))
                                                .background(if (settled) Color(0xFFFFF6DA) else surfaceMuted)
                                                .padding(horizontal = 7.dp, vertical = 2.dp),
                                            contentAlignment = Alignment.TopStart,
                                        ) { Text(if (settled) "已结算" else "待结算", fontSize = 10.5.sp, color = if (settled) amber else textSub) }
                                    }
                                }
                                // A divider goes between rows only: with three records, dividers
                                // follow indices 0 and 1 but not 2.
                                if (idx != iv.list.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(lightDivider))
                            }
                        }
                    }

                    // 返佣规则（文案按返回的数据生成）
                    Column(
                        Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(16.dp)).background(cardSurface).padding(14.dp),
                    ) {
                        Text("返佣规则", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = textMain)
                        Spacer(Modifier.height(8.dp))
                        // The bold part is built from the same fmt(iv.rate) call as the sentence,
                        // so RuleLine always finds it in the text and highlights the percentage.
                        RuleLine("好友通过你的邀请码注册并完成首次付费，你获得该笔订单 " + fmt(iv.rate) + "% 佣金。", fmt(iv.rate) + "%")
                        // The bold part "N 天" matches the start of "N 天后" in the sentence, so the
                        // day count is highlighted while the 后 stays in normal weight.
                        RuleLine("佣金在订单完成 " + iv.settleDays + " 天后（无退款）自动结算，满 ¥" + fmt(iv.minWithdraw) + " 可提现。", "${iv.settleDays} 天")
                        // No bold argument is passed, so this line renders as plain text.
                        RuleLine("同一设备、同一支付账号重复注册不计入邀请。")
                    }

                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Draws one summary figure: the value on top in full gold and its label below at reduced opacity,
 * used three times in the invite card.
 */
@Composable
private fun NumCell(value: String, label: String) {
    Column {
        Text(value, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = GoldText)
        Spacer(Modifier.height(2.dp))
        Text(label, fontSize = 10.5.sp, color = GoldText.copy(alpha = 0.55f))
    }
}

@Composable
private fun RuleLine(text: String, bold: String = "") {
    // The part given as bold (the rate, the day count) is drawn bold in the main text color.
    val i = if (bold.isEmpty()) -1 else text.indexOf(bold)
    // When the bold part is not found the whole line is plain. Otherwise the text is split around
    // its first match: for "abc 10% def" with bold "10%", i is 4, giving "abc ", then a bold
    // "10%", then " def".
    val line = if (i < 0) AnnotatedString(text) else buildAnnotatedString {
        append(text.substring(0, i))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = textMain)) { append(bold) }
        append(text.substring(i + bold.length))
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // The bullet is a separate Text with top alignment, so when the rule wraps onto a second
        // line the bullet stays level with the first.
        Text("·", fontSize = 12.sp, color = textSub, modifier = Modifier.padding(end = 6.dp))
        Text(line, fontSize = 11.5.sp, color = textSub, lineHeight = 18.sp)
    }
}
