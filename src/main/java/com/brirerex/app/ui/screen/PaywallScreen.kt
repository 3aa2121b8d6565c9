/*
 * Shows a quota and paywall screen that fetches paywall data once, on first composition, and keeps
 * it with loading and error flags in remembered Compose state. Those flags choose between a
 * spinner, an error message, or the content: two quota cards, a price or membership line, and a
 * button that hands navigation to the caller. The refresh button reruns the same loader, which
 * resets the flags before the request goes out. QuotaCard turns used, limit and left counts into a
 * label and a proportional progress bar.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.data.model.PaywallData
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.FS_SUB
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

/**
 * 限额/付费墙。
 *
 * 展示今日回复 / 主动发起额度、是否会员、基础/永久价格，CTA → 开通会员。
 *
 * @param reason 标题文案，为空时显示默认提示
 * @param onBack 返回
 * @param onOpenPlans 点「开通会员」→ 会员套餐
 */
@Composable
fun PaywallScreen(
    reason: String = "",
    onBack: () -> Unit,
    onOpenPlans: () -> Unit,
) {
    // These three holders drive the when block below, and loading starts true so the first frame
    // shows the spinner rather than an empty area before the effect fires.
    var data by remember { mutableStateOf<PaywallData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Sets the flags synchronously and then launches in the composition's scope, and the finally
    // block lowers loading after success, a failed response or a thrown exception. Earlier data is
    // not cleared, but the when block hides it while loading or while an error is set.
    fun load() {
        loading = true; error = null
        scope.launch {
            try {
                val r = ApiProvider.api.paywall()
                // On a failed response the server message is shown, with a default when msg is
                // null, and any previous data stays in place.
                if (r.success) data = r.data else error = r.msg ?: "加载失败"
            } catch (e: Exception) {
                error = e.message ?: "网络错误"
            } finally {
                loading = false
            }
        }
    }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("回复额度", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(26.dp))
            Text(
                if (reason.isNotBlank()) reason else "今日互动额度已用尽",
                fontSize = FS_SUB, fontWeight = FontWeight.Bold, color = textMain,
            )
            Spacer(Modifier.height(8.dp))
            Text("开通会员即可解除限制，享受不限量互动", fontSize = 13.sp, color = textSub)
            Spacer(Modifier.height(24.dp))

            // Branch order matters: loading beats error and error beats data, so after a refresh
            // the user sees the spinner and then either fresh cards or the new error.
            when {
                loading -> CircularProgressIndicator(color = amber)
                error != null -> Text(error!!, color = dangerRed, fontSize = 13.sp)
                data != null -> {
                    // data is a delegated var, so Kotlin cannot smart-cast it, and this local
                    // reads it once for the whole branch.
                    val d = data!!
                    QuotaCard("每日回复额度", d.replyUsed, d.replyLimit, d.replyLeft)
                    Spacer(Modifier.height(12.dp))
                    QuotaCard("每日主动发起", d.initUsed, d.initLimit, d.initLeft)
                    Spacer(Modifier.height(18.dp))
                    if (d.isMember) {
                        Text(
                            "当前：${if (d.levelLabel.isBlank()) "会员" else d.levelLabel}",
                            fontSize = 12.sp, color = amber,
                        )
                    } else {
                        // The basic-plan suffix appears only when basicPrice is positive; price
                        // 99.0, basicPrice 19.9 and basicDays 30 give "开通永久会员 ¥99，或基础会员 ¥19.90 /
                        // 30 天".
                        Text(
                            "开通永久会员 ¥${d.price.toPlain()}" +
                                (if (d.basicPrice > 0.0) "，或基础会员 ¥${d.basicPrice.toPlain()} / ${d.basicDays} 天" else ""),
                            fontSize = 12.sp, color = textSub,
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    Button(
                        // 漏斗：付费墙点击，不等上报即打开套餐
                        onClick = { scope.launch { recordPaywallClick() }; onOpenPlans() },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brandYellow),
                    ) {
                        // Only the label differs by membership, and both variants call
                        // onOpenPlans.
                        Text(if (d.isMember) "查看套餐" else "开通会员解除限制", color = textMain, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Refreshing reuses load, so the whole data block gives way to the spinner
                    // until the request finishes.
                    TextButton(onClick = { load() }) { Text("刷新额度", color = textSub) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Whole amounts print without a decimal point and others with two decimals, for example 99.0
 * becomes "99" and 19.9 becomes "19.90".
 */
private fun Double.toPlain(): String = if (this % 1.0 == 0.0) this.toLong().toString() else "%.2f".format(this)

@Composable
private fun QuotaCard(label: String, used: Int, limit: Int, left: Int) {
    // 负数额度上限表示不限量
    val unlimited = limit < 0
    // Unlimited or zero limits give 0 and avoid dividing by zero, and used is capped at limit so
    // overuse fills the bar at most fully: used 7 with limit 5 gives 1.0, used 2 with limit 5
    // gives 0.4.
    val ratio = if (unlimited || limit == 0) 0f else (used.coerceAtMost(limit).toFloat() / limit.toFloat())
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardSurface)
            .border(1.dp, lightDivider, RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, fontSize = 13.sp, color = textMain, modifier = Modifier.weight(1f))
                // Unlimited quotas show a fixed label in the brand colour, while limited ones show
                // left over limit in red once left reaches zero.
                Text(
                    if (unlimited) "不限量" else "$left / $limit",
                    fontSize = 13.sp, color = if (unlimited) brandYellow else if (left > 0) textMain else dangerRed,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Unlimited quotas show only the label row, without the bar or the usage line.
            if (!unlimited) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(surfaceMuted)
                ) {
                    // The fill is ratio times the track width, and coerceIn keeps the fraction
                    // within 0..1 even if used is negative.
                    Box(
                        Modifier.fillMaxWidth(ratio.coerceIn(0f, 1f)).height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(if (left > 0) brandYellow else dangerRed)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text("已使用 $used", fontSize = 11.sp, color = textSub)
            }
        }
    }
}
