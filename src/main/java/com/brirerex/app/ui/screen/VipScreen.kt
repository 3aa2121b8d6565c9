/*
 * Shows a membership purchase screen. It fetches plan data once from the network, keeps it in
 * remembered state and rebuilds every label, price and button state from that state on each
 * recomposition. load() sets the loading flag, calls the plans endpoint in a coroutine and stores
 * either the data or an error message; the LaunchedEffect runs it on first composition. The
 * selected plan lives in planType: both plan cards write it, and the bottom bar reads it to pick
 * its price and caption. The buy button passes planType to onSelect only after loading ends and a
 * positive price is known.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.data.model.PlansData
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.memberSoft
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.ui.theme.SPACE_H

import kotlinx.coroutines.launch

/**
 * The three brown shades form the gradient behind the status card; GoldText colors that card's
 * title, subtitle and stat cells, and PriceRed colors the price in the bottom bar.
 */
val BrownTop = Color(0xFF2B2318)
val BrownMid = Color(0xFF4A3A22)
val BrownLow = Color(0xFF5A4526)
val GoldText = Color(0xFFFFE9A3)
val PriceRed = Color(0xFFC2410C)

/**
 * 会员中心：会员状态卡、套餐对比（永久/基础）、会员权益清单、底部吸底购买条。
 *
 * onSelect：点击「立即开通 / 立即续费」，回传所选 planType（"forever"/"basic"）。
 * 真正的支付流程由调用方接线。
 */
@Composable
fun VipScreen(
    onBack: () -> Unit,
    onSelect: (String) -> Unit = {},
) {
    // Stays null until a successful response arrives, and stays null after a failure, so every
    // derived value below falls back to its default.
    var plans by remember { mutableStateOf<PlansData?>(null) }
    // Starts true so the first frame already shows the loading labels, before the LaunchedEffect
    // has started the request.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only "forever" and "basic" are ever written here; selectedPrice and the bottom caption treat
    // anything other than "basic" as the forever plan.
    var planType by remember { mutableStateOf("forever") }
    var showPerks by remember { mutableStateOf(false) }

    // The scope is tied to this composition, so an in-flight request is cancelled when the screen
    // leaves the tree.
    val scope = rememberCoroutineScope()
    // Clears the previous error before the request but keeps any earlier plans, so old data stays
    // on screen until new data replaces it.
    fun load() {
        loading = true; error = null
        scope.launch {
            try {
                val resp = ApiProvider.api.plans()
                // Both the success flag and non-null data are required; for example, success true
                // with null data falls to the else branch and shows resp.msg, or "加载失败" when msg
                // is null.
                if (resp.success && resp.data != null) plans = resp.data
                else error = resp.msg ?: "加载失败"
            } catch (e: Exception) {
                // Any thrown exception becomes an inline error text, using the exception message
                // when it has one.
                error = e.message ?: "网络错误"
            } finally {
                // Runs on both the success and failure paths, so the buy button's loading gate is
                // always released.
                loading = false
            }
        }
    }
    // Keyed on Unit, so it fires once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { load() }

    // A null plans value counts as not a member, so the status card shows the non-member texts
    // while loading and after an error.
    val isMember = plans?.isMember == true
    // Zero stands for an unknown price; the checks for a value above zero further down turn it
    // into "—", "待定价" or a grey, disabled button.
    val foreverPrice = plans?.foreverPrice ?: 0.0
    val basicPrice = plans?.basicPrice ?: 0.0
    val basicDays = plans?.basicDays ?: 0
    // For example, with planType "basic" and basicPrice 29.9 the bottom bar shows ¥29.90; any
    // other planType uses foreverPrice.
    val selectedPrice = if (planType == "basic") basicPrice else foreverPrice

    // Header, then a weighted scrolling body, then the purchase bar, so the bar stays pinned to
    // the bottom whatever the body's length.
    Column(Modifier.fillMaxSize().background(pageBg)) {
        // 标题栏
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(pageBg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp-wide tap target that spans the full 52dp header height, larger than the 22dp
            // icon inside it.
            Box(
                Modifier
                    .width(44.dp)
                    .fillMaxHeight()
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = textMain,
                    modifier = Modifier.size(22.dp),
                )
            }
            Text("会员中心", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Takes the free width so the perks link sits at the right edge.
            Spacer(Modifier.weight(1f))
            // The padding comes before clickable, so the end padding lies outside the touch area.
            Text(
                "权益说明",
                color = textSub,
                fontSize = 12.sp,
                modifier = Modifier.padding(end = SPACE_H).clickable { showPerks = true },
            )
        }

        // weight(1f) gives the body whatever height the header and bar leave; verticalScroll comes
        // before padding, so the padding scrolls with the content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SPACE_H),
        ) {
            // ===== 会员卡片 =====
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(BrownTop, BrownMid, BrownLow),
                        )
                    )
                    .padding(18.dp),
            ) {
                // The status card's content: badge, title, subtitle and two stat cells, all worded
                // from the loading, isMember and expire values.
                Column {
                    // 金色 V 标识
                    Box(
                        Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                Brush.linearGradient(
                                    colors = listOf(Color(0xFFFFE9A3), Color(0xFFDFB44A)),
                                )
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("V", color = Color(0xFF3A2C12), fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Loading is checked first; for a member, a null or blank levelLabel falls
                    // back to "会员".
                    val title = when {
                        loading -> "加载中…"
                        isMember -> plans?.levelLabel?.takeIf { it.isNotBlank() } ?: "会员"
                        else -> "尚未开通会员"
                    }
                    Text(title, color = GoldText, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(5.dp))
                    val expire = plans?.expire
                    // The expiry text appears only when a member has a non-blank expire value;
                    // otherwise members get a generic unlocked line.
                    val sub = when {
                        isMember && !expire.isNullOrBlank() -> "有效期至 $expire"
                        isMember -> "已解锁全部会员权益"
                        else -> "开通后解锁高清原图、无限私信与金色标识"
                    }
                    Text(sub, color = GoldText.copy(alpha = 0.66f), fontSize = 12.sp)
                    Spacer(Modifier.height(14.dp))

                    // 数据条
                    Row(verticalAlignment = Alignment.Top) {
                        StatCell(
                            value = when {
                                // Only an expire value exactly equal to "永久" shows the permanent
                                // label; any other value, including null, shows "有效中".
                                isMember -> if (expire == "永久") "永久" else "有效中"
                                else -> "未开通"
                            },
                            label = "会员状态",
                        )
                        Spacer(Modifier.width(22.dp))
                        StatCell(
                            value = if (isMember) "不限量" else "5 条",
                            label = "每日主动私信",
                        )
                    }
                }
            }

            // ===== 选择套餐 =====
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("选择套餐", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                Text("随时可续费叠加", color = Color(0xFF98A0AA), fontSize = 11.5f.sp)
            }

            // Each card takes weight(1f), so the two split the row evenly around the 10dp gap.
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An empty badge string hides the badge, because PlanCard draws it only when it is
                // not blank.
                PlanCard(
                    modifier = Modifier.weight(1f),
                    title = "永久会员",
                    price = foreverPrice,
                    priceSuffix = "一次付费",
                    desc = "长期有效，不再续费",
                    badge = if (foreverPrice > 0) "最划算" else "",
                    selected = planType == "forever",
                    onClick = { planType = "forever" },
                )
                PlanCard(
                    modifier = Modifier.weight(1f),
                    title = "基础会员",
                    price = basicPrice,
                    priceSuffix = if (basicDays > 0) "/ ${basicDays} 天" else "",
                    desc = "到期自动转普通用户",
                    badge = "",
                    selected = planType == "basic",
                    onClick = { planType = "basic" },
                )
            }

            // ===== 会员权益 =====
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("会员权益", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            // Perk values follow isMember, except the reply quota, which is always shown as
            // unlimited.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .background(cardSurface)
                    .padding(horizontal = 14.dp, vertical = 2.dp),
            ) {
                PerkRow("高清原图", if (isMember) "已解锁" else "需会员")
                PerkRow("每日主动私信", if (isMember) "不限量" else "5 条")
                PerkRow("每日回复", "不限量")
                PerkRow("昵称金色标识", if (isMember) "已点亮" else "开通后展示")
            }

            // The error text is placed inside the scrolling body, below the perks list.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = dangerRed, fontSize = 12.5f.sp)
            }
            Spacer(Modifier.height(24.dp))
        }

        // ===== 吸底购买条 =====
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardSurface)
                .padding(horizontal = SPACE_H, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                // With selectedPrice 68.0 this reads "¥68"; a price of zero or below reads "待定价".
                Text(
                    if (selectedPrice > 0) "¥${fmt(selectedPrice)}" else "待定价",
                    color = PriceRed,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.height(1.dp))
                val sub = when {
                    // The if-expression is the whole right operand of the plus, so basicDays 30
                    // gives "基础会员 · 30 天" and basicDays 0 gives just "基础会员".
                    planType == "basic" -> "基础会员" + if (basicDays > 0) " · $basicDays 天" else ""
                    else -> "永久会员 · 一次付费"
                }
                Text(sub, color = Color(0xFF98A0AA), fontSize = 10.5f.sp)
            }
            Spacer(Modifier.weight(1f))
            // Needs both a known positive price and a finished load; the button's background below
            // checks only the price.
            val canBuy = selectedPrice > 0 && !loading
            Box(
                Modifier
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (selectedPrice > 0) brandYellow else stroke)
                    .clickable(enabled = canBuy) { onSelect(planType) }
                    .padding(horizontal = 30.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    when {
                        loading -> "加载中…"
                        isMember -> "立即续费"
                        else -> "立即开通"
                    },
                    color = textMain,
                    fontSize = 15.5f.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }

    // Declared after the root Column so the dialog appears over the screen; a tap outside, the
    // back action or the button all clear showPerks.
    if (showPerks) {
        AlertDialog(
            onDismissRequest = { showPerks = false },
            confirmButton = {
                TextButton(onClick = { showPerks = false }) { Text("知道了") }
            },
            title = { Text("会员权益", fontWeight = FontWeight.Bold, color = textMain) },
            text = {
                Column(Modifier.padding(top = 4.dp)) {
                    Text("• 高清原图：私信与广场图片无损浏览")
                    Spacer(Modifier.height(6.dp))
                    Text("• 每日主动私信：开通会员后不限量")
                    Spacer(Modifier.height(6.dp))
                    Text("• 每日回复：会员不限量")
                    Spacer(Modifier.height(6.dp))
                    Text("• 昵称金色标识：会员身份可视化展示")
                }
            },
            containerColor = cardSurface,
        )
    }
}

/**
 * A gold value stacked above a dimmer gold caption, used for the two figures in the status card.
 */
@Composable
private fun StatCell(value: String, label: String) {
    Column {
        Text(value, color = GoldText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = GoldText.copy(alpha = 0.55f), fontSize = 10.5f.sp)
    }
}

/**
 * A selectable plan tile showing a title, a "¥" price with an optional suffix, a description and
 * an optional corner badge. Its selected state comes only from the caller, which owns the choice
 * and updates it through onClick.
 */
@Composable
private fun PlanCard(
    modifier: Modifier,
    title: String,
    price: Double,
    priceSuffix: String,
    desc: String,
    badge: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val radius = 16.dp
    // Clip, background, border and clickable share the same 16dp radius, so the fill, the outline
    // and the ripple all follow the rounded corners.
    Box(
        modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(radius))
            .background(cardSurface)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) brandYellow else stroke,
                shape = RoundedCornerShape(radius),
            )
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = textMain, fontSize = 13.5f.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text("¥", color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (price > 0) fmt(price) else "—",
                    color = textMain,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.8).sp,
                )
                if (priceSuffix.isNotBlank()) {
                    Spacer(Modifier.width(3.dp))
                    // The 3dp bottom padding lifts the small suffix slightly above the bottom edge
                    // of the row it is aligned to.
                    Text(priceSuffix, color = Color(0xFF98A0AA), fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp))
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(desc, color = textSub, fontSize = 11.sp)
        }
        // Declared after the Column inside the Box, so the badge is drawn on top of the card's
        // content, anchored top-end, shifted up 9dp and inset 10dp from the right.
        if (badge.isNotBlank()) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = (-9).dp)
                    .padding(end = 10.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(brandYellow)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
                Text(badge, color = textMain, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * Emits a check-marked row followed by a 1dp divider as separate children of the caller's Column,
 * so every row, the last one included, has a divider under it.
 */
@Composable
private fun PerkRow(title: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 19dp round tinted disc with a 12dp amber check mark, the same for every perk whatever
        // its value.
        Box(
            Modifier
                .size(19.dp)
                .clip(CircleShape)
                .background(memberSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                tint = amber,
                modifier = Modifier.size(12.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(title, color = textMain, fontSize = 14.sp)
        // The weighted spacer pushes the value text to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(value, color = textSub, fontSize = 12.sp)
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(lightDivider))
}

/**
 * Rounds to two decimals by scaling by 100, rounding to the nearest whole number and dividing
 * back. Whole results drop their decimals: 68.0 gives "68", 19.999 rounds to 20.0 and gives "20",
 * and 29.9 gives "29.90". String.format uses the default locale, so the decimal separator follows
 * it.
 */
fun fmt(v: Double): String {
    val r = Math.round(v * 100) / 100.0
    return if (r % 1.0 == 0.0) r.toInt().toString() else String.format("%.2f", r)
}
