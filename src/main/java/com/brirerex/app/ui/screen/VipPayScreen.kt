/*
 * Builds a payment confirmation screen for a membership plan. On entry it passes the plan and
 * three state holders to requestPayOrder, then shows a spinner, an error with a back button, or
 * the order. With an order, a summary card is followed either by selectable payment method cards
 * or, when online payment is unavailable, by customer-service contacts. A fixed bottom button then
 * calls confirmPaid, which submits the chosen method and refreshes Session.profile on success, or
 * contactService, which copies a contact. MethodCard and InfoRow send copy taps through copyField,
 * which writes to the clipboard and shows a toast.
 */
package com.brirerex.app.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.PayCreateData
import com.brirerex.app.data.model.PayMethod
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.memberSoft
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 确认支付页：进入后创建会员订单，摘要卡展示开通项目/有效期/账号/应付金额，下方列出可用收款方式；
 * 无可用收款方式（payReady=false 或列表为空）时回退为联系客服人工开通。
 * 底部主按钮「我已付款 · 立即开通」提交确认，成功后刷新资料并回调 onPaid；回退时为「联系客服开通」。
 *
 * @param plan 套餐标识，用于创建订单。
 * @param onBack 返回上一页。
 * @param onPaid 开通成功或联系客服后的回调。
 */
@Composable
fun VipPayScreen(
    plan: String,
    onBack: () -> Unit,
    onPaid: () -> Unit = {},
) {
    // 创建成功的订单
    val orderState = remember { mutableStateOf<PayCreateData?>(null) }
    // Loading starts true, so the first frame shows the spinner rather than an empty page. Nothing
    // in this file sets it back to false; only requestPayOrder receives this holder.
    val loadingState = remember { mutableStateOf(true) }
    // A non-null message takes the error branch and hides the bottom button.
    val errState = remember { mutableStateOf<String?>(null) }
    // The holders are kept as objects so requestPayOrder can write them. The delegated names below
    // read and write the same state for the UI.
    val order by orderState
    var loading by loadingState
    var err by errState
    // 用户选中的收款方式 type（"alipay"/"wechat"/"bank"），默认首个
    var selectedType by remember { mutableStateOf("") }

    // rememberCoroutineScope ties its jobs to this composition. Work launched here is cancelled
    // only when the screen leaves composition, not when an effect restarts.
    val scope = rememberCoroutineScope()
    // ctx is needed for Toast, and clipboard may be null; both are passed down to copyField,
    // confirmPaid and contactService.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // 进入即创建会员收款订单。
    LaunchedEffect(plan) {
        // These resets run each time plan changes, so a new plan shows the spinner and clears an
        // earlier error before its request starts.
        loading = true
        err = null
        // The request runs in the composition scope, not in the effect's own coroutine. A plan
        // change therefore restarts this effect without cancelling a request already in flight.
        scope.launch {
            // requestPayOrder receives the raw holders rather than the delegated vars, because a
            // suspend function outside the composable cannot write delegated locals.
            requestPayOrder(plan, orderState, errState, loadingState)
        }
    }

    // Copied to a local val because Kotlin cannot smart-cast a delegated property. After the null
    // check below, data can be used as non-null.
    val data = order
    // 可用收款方式。
    val payMethods = data?.payMethods ?: emptyList()
    // 是否走在线收款码：后端 payReady 且至少一个可用渠道；否则回退客服人工开通
    val payReady = data?.payReady == true && payMethods.isNotEmpty()
    // 订单就绪后若尚未选中收款方式，默认选首个。
    LaunchedEffect(data?.orderId, payMethods.size) {
        // The effect is keyed on the order id and method count, so it reruns when a new order or
        // method list arrives. It only fills a blank selection, so a user's earlier choice is
        // kept. For example, methods [wechat, bank] with nothing chosen select "wechat".
        if (selectedType.isBlank() && payMethods.isNotEmpty()) selectedType = payMethods.first().type
    }

    // The outer column stacks a fixed top bar, a weighted scrolling body and the bottom button.
    // The button sits outside the scroll area, so it stays on screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(pageBg),
    ) {
        // 顶栏（返回箭头 + 标题）。
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(pageBg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 44dp-wide, full-height box gives the back arrow a larger tap target than the 22dp
            // icon.
            Box(
                Modifier
                    .width(44.dp)
                    .fillMaxHeight()
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = textMain)
            }
            Text("确认支付", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // 内容滚动区。
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // The branches are checked in order: loading wins over an error, and an error wins
            // over data. If none applies (not loading, no error, no order), the body stays empty
            // and the bottom button is hidden too.
            when {
                // 加载中。
                loading -> {
                    Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(26.dp), color = amber, strokeWidth = 2.dp)
                    }
                }

                // 创建失败。
                err != null -> {
                    Column(
                        Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // err is a delegated var, so it cannot be smart-cast after the branch
                        // check, and the non-null assertion is used instead.
                        Text(err!!, color = dangerRed, fontSize = 13.sp)
                        Spacer(Modifier.height(14.dp))
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(19.dp))
                                .background(surfaceMuted)
                                .clickable { onBack() }
                                .padding(horizontal = 18.dp, vertical = 9.dp),
                        ) {
                            Text("返回", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // 订单摘要 + 收款码 / 回退联系客服。
                data != null -> {
                    // 订单摘要卡。
                    Column(
                        Modifier
                            .padding(start = SPACE_H, top = 12.dp, end = SPACE_H)
                            .fillMaxWidth()
                            .background(cardSurface)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    ) {
                        // A blank server title falls back by plan. Only the exact value "basic"
                        // gets the basic label; any other value, including a blank one, shows the
                        // permanent label.
                        val title = data.title.ifBlank {
                            if (data.plan == "basic") "基础会员" else "永久会员"
                        }
                        SummaryRow("开通项目", title)
                        // The validity text follows the same rule: "basic" shows per-plan days,
                        // and everything else shows long-term validity.
                        SummaryRow("有效期", if (data.plan == "basic") "按套餐天数" else "长期有效")
                        // A null profile, a null nickname and a blank nickname all end up as the
                        // same current-account placeholder.
                        SummaryRow("账号", Session.profile?.nickname?.ifBlank { "当前账号" } ?: "当前账号")
                        // 分隔线。
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 14.dp)
                                .height(1.dp)
                                .background(lightDivider),
                        )
                        // 应付金额。
                        Row(
                            Modifier.fillMaxWidth().padding(top = 13.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            Text("应付金额", color = textSub, fontSize = 13.5.sp)
                            Spacer(Modifier.weight(1f))
                            // String.format uses the default locale. For example, 30.0 shows as
                            // ¥30.00, but a locale with comma decimals would show ¥30,00.
                            Text(
                                "¥" + "%.2f".format(data.amount),
                                color = PriceRed,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = (-0.8).sp,
                            )
                        }
                    }

                    // This uses the combined flag. A server payReady of true with an empty method
                    // list still takes the customer-service branch below.
                    if (payReady) {
                        // 收款码区：可选的收款方式卡片列表。
                        Column(
                            Modifier
                                .padding(start = SPACE_H, top = 14.dp, end = SPACE_H)
                                .fillMaxWidth(),
                        ) {
                            // A card shows as selected when its type equals selectedType. Two
                            // methods with the same type would both show as selected, and either
                            // one submits that same type.
                            for (m in payMethods) {
                                MethodCard(
                                    method = m,
                                    selected = selectedType == m.type,
                                    onSelect = { selectedType = m.type },
                                    onCopy = { label, value -> copyField(clipboard, ctx, label, value) },
                                )
                                // A 12dp gap follows every card, including the last, before the
                                // hint text.
                                Spacer(Modifier.height(12.dp))
                            }
                            Text(
                                "选择一种收款方式并扫码付款，付完点底部「我已付款 · 立即开通」，系统会为你自动开通会员。",
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                                color = Color(0xFF98A0AA),
                                fontSize = 11.sp,
                            )
                        }
                    } else {
                        // 回退：无可用在线收款方式 → 联系客服人工开通。
                        Column(
                            Modifier
                                .padding(start = SPACE_H, top = 14.dp, end = SPACE_H)
                                .fillMaxWidth()
                                .background(cardSurface)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier
                                        .size(30.dp)
                                        .clip(RoundedCornerShape(9.dp))
                                        .background(surfaceMuted),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("!", color = amber, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                }
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    Text("在线支付暂未开通", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.height(3.dp))
                                    // Order ids of zero or less show a dash instead of a number
                                    // here. The bottom button, by contrast, always prints
                                    // #orderId.
                                    Text(
                                        "订单已生成（编号 " + (if (data.orderId > 0) "#" + data.orderId else "—") + "），请按下方客服联系方式付款后人工开通。",
                                        color = textSub,
                                        fontSize = 11.5.sp,
                                        lineHeight = 17.sp,
                                    )
                                }
                            }
                            // 客服二维码（可能为空，为空不显示）。
                            if (data.serviceQr.isNotBlank()) {
                                Spacer(Modifier.height(12.dp))
                                AsyncImage(
                                    model = data.serviceQr,
                                    contentDescription = "客服二维码",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(160.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(surfaceMuted),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                            // The fixed 8dp spacer comes before the contact rows whether or not
                            // the QR is shown.
                            Spacer(Modifier.height(8.dp))
                            // InfoRow emits nothing for a blank value, so if both contacts are
                            // blank this card ends after the explanatory text.
                            InfoRow("客服微信", data.serviceWechat) { copyField(clipboard, ctx, "客服微信", data.serviceWechat) }
                            InfoRow("客服电话", data.servicePhone) { copyField(clipboard, ctx, "客服电话", data.servicePhone) }
                        }
                    }

                    // 开通后立即生效清单。
                    Column(
                        Modifier
                            .padding(start = SPACE_H, top = 14.dp, end = SPACE_H)
                            .fillMaxWidth()
                            .background(cardSurface)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        // The benefit lines are fixed text and do not depend on data.plan.
                        Text("开通后立即生效", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(9.dp))
                        LiveLine("高清原图不再压缩，相册与动态同图质")
                        LiveLine("私信不限量，可主动发起对话")
                        LiveLine("昵称展示金色标识，会话与主页同步")
                    }

                    // 退款说明。
                    Row(
                        Modifier
                            .padding(start = SPACE_H, top = 14.dp, end = SPACE_H)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFFFF8E1))
                            .padding(horizontal = 13.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The notice uses a hard-coded amber background and text color rather than
                        // theme values.
                        Text("ⓘ", color = Color(0xFF8A6516), fontSize = 11.sp)
                        Spacer(Modifier.width(7.dp))
                        Text(
                            "虚拟商品开通后不支持退款。若支付后 5 分钟内未生效，请把订单号发给客服补单。",
                            color = Color(0xFF8A6516),
                            fontSize = 11.5.sp,
                            lineHeight = 17.sp,
                        )
                    }

                    // The agreement line also shows in the customer-service branch, even though
                    // that flow has no online payment.
                    Text(
                        "点击支付即表示同意《会员服务协议》与《支付说明》",
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        color = Color(0xFF98A0AA),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The bottom spacer keeps the last text clear of the fixed button bar once the
                    // page is scrolled to the end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }

        // 底部固定主按钮（仅订单就绪、非加载/失败时显示）：
        // 有在线收款方式 → 「我已付款 · 立即开通」；回退 → 「联系客服开通（订单 #N）」。
        if (data != null && !loading && err == null) {
            // The 26dp bottom padding lifts the button above the bottom screen edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(cardSurface)
                    .padding(start = SPACE_H, top = 12.dp, end = SPACE_H, bottom = 26.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(brandYellow)
                        .clickable {
                            // payReady is read from the latest composition when the tap happens,
                            // so the action always matches the label drawn.
                            if (payReady) {
                                // The current selection and method list are passed so confirmPaid
                                // can fall back to the first method if nothing is selected.
                                confirmPaid(data, scope, selectedType, payMethods, ctx, onPaid)
                            } else {
                                // The customer-service path calls onPaid through contactService
                                // even though nothing has been paid or confirmed.
                                contactService(data, clipboard, ctx, onPaid)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (payReady) "我已付款 · 立即开通"
                        else "联系客服开通（订单 #${data.orderId}）",
                        color = textMain,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
    }
}

/**
 * 点「我已付款」：提交付款确认（订单号 + 选中的收款方式）。
 * 成功后刷新 profile、toast 提示开通成功并回调 onDone；失败 toast 提示重试或联系客服。
 */
private fun confirmPaid(
    data: PayCreateData?,
    scope: CoroutineScope,
    selectedType: String,
    payMethods: List<PayMethod>,
    ctx: android.content.Context,
    onDone: () -> Unit,
) {
    // data is already non-null at the call site; this check only guards other callers.
    if (data == null) return
    // 提交用户选中的收款方式 type，未选则取首个。
    val payType = selectedType.ifBlank { payMethods.firstOrNull()?.type ?: "" }
    // The launch uses the screen's scope, so leaving the screen before the call returns cancels
    // it.
    scope.launch {
        try {
            val resp = ApiProvider.api.payConfirm(orderId = data.orderId, method = payType)
            val result = resp.data
            // All three checks must pass: the envelope reports success, data is present, and its
            // ok flag is true. A success envelope with null data is treated as a failure.
            if (resp.success && result != null && result.ok) {
                // 刷新 profile；失败不影响开通结果。
                try {
                    // The refresh uses the current Session.token and replaces Session.profile only
                    // when a profile comes back; a missing profile leaves the old one in place.
                    val me = ApiProvider.api.me(token = Session.token)
                    me.data?.profile?.let { Session.profile = it }
                } catch (e: Exception) {
                    // 忽略刷新失败
                }
                // The success toast and onDone run even when the profile refresh failed.
                Toast.makeText(ctx, "开通成功，会员权益已生效！", Toast.LENGTH_LONG).show()
                onDone()
            } else {
                // A null or blank server message is replaced by a generic retry-or-contact
                // message.
                Toast.makeText(
                    ctx,
                    (resp.msg ?: "").ifBlank { "确认失败，请重试或联系客服补单" },
                    Toast.LENGTH_LONG,
                ).show()
            }
        } catch (e: Exception) {
            // Any exception from payConfirm ends here, so onDone is not called, and the user gets
            // a short toast.
            Toast.makeText(ctx, "网络错误，请稍后重试或联系客服", Toast.LENGTH_SHORT).show()
        }
    }
}

/** 复制文本到剪贴板并 toast（值为空则不处理）。 */
private fun copyField(clipboard: ClipboardManager?, ctx: android.content.Context, label: String, value: String) {
    // Blank values return before any clipboard write or toast, so blank fields produce no
    // feedback.
    if (value.isBlank()) return
    // A null clipboard skips the write, but the toast on the next line still appears.
    clipboard?.setText(AnnotatedString(value))
    // The label is inserted into the toast, so the user sees which field was copied.
    Toast.makeText(ctx, "已复制${label}", Toast.LENGTH_SHORT).show()
}

/** 「联系客服开通」：复制客服联系方式（微信优先，其次电话）+ toast，然后回调 onDone。 */
private fun contactService(data: PayCreateData?, clipboard: ClipboardManager?, ctx: android.content.Context, onDone: () -> Unit) {
    // WeChat is tried first; a blank value counts as missing, so a blank WeChat with a phone set
    // copies the phone.
    val contact = data?.serviceWechat?.takeIf { it.isNotBlank() } ?: data?.servicePhone?.takeIf { it.isNotBlank() }
    // When both contacts are blank or data is null, contact is null and only the no-contact toast
    // is shown.
    if (contact != null) {
        clipboard?.setText(AnnotatedString(contact))
        Toast.makeText(ctx, "已复制客服联系方式：$contact", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(ctx, "暂无客服联系方式，请稍后再试", Toast.LENGTH_SHORT).show()
    }
    // onDone runs in both branches, including when no contact could be copied.
    onDone()
}

/** 摘要卡行（标签灰 + 值加粗靠右）。 */
@Composable
private fun SummaryRow(label: String, value: String) {
    // The weighted spacer pushes the value to the right edge, however long the label is.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = textSub, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        // The value has no weight, so a very long value competes with the label for width instead
        // of wrapping into a fixed column.
        Text(value, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * 收款方式选择卡片（支付宝 / 微信 / 银行卡）——整卡可点击选中，选中态 2dp 品牌黄描边。
 *
 * 内容：方式角标 + 标题；收款码（qr 非空）显示为 `AsyncImage`；银行卡额外显示开户行/卡号/户名
 * （各带复制）；非银行卡显示收款账号（带复制）。
 */
@Composable
private fun MethodCard(
    method: PayMethod,
    selected: Boolean,
    onSelect: () -> Unit,
    onCopy: (label: String, value: String) -> Unit,
) {
    // 各方式角标字 + 角标底色 + 标题。
    val (badge, badgeBg, title) = when (method.type) {
        "alipay" -> Triple("支", Color(0xFF1677FF), "支付宝")
        "wechat" -> Triple("微", Color(0xFF07C160), "微信支付")
        "bank" -> Triple("银", Color(0xFF8A6516), "银行卡转账")
        else -> Triple("¥", brandYellow, "收款方式")
    }
    // Modifier order matters here: the clip and background shape the card, the optional border is
    // drawn at its outer edge, and the 16dp padding is applied after clickable, so the whole
    // padded area reacts to taps.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cardSurface)
            .then(if (selected) Modifier.border(2.dp, brandYellow, RoundedCornerShape(16.dp)) else Modifier)
            .clickable { onSelect() }
            .padding(16.dp),
    ) {
        // 标题行：方式角标 + 标题 + 选中勾。
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge color and letter come from the when above. Unknown types get a yuan sign
            // on the brand color and a generic title.
            Box(
                Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(badgeBg),
                contentAlignment = Alignment.Center,
            ) {
                Text(badge, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The check icon uses the same selected flag as the border, so both change together.
            if (selected) {
                Icon(Icons.Filled.Check, "已选", Modifier.size(18.dp), tint = brandYellow)
            }
        }

        // 收款二维码。
        if (method.qr.isNotBlank()) {
            // The image block appears only when the method has a QR URL; otherwise the card goes
            // straight to its account rows.
            Spacer(Modifier.height(12.dp))
            AsyncImage(
                model = method.qr,
                contentDescription = "$title 收款码",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceMuted),
                contentScale = ContentScale.Fit,
            )
            // The save hint belongs to the QR block and is hidden together with it.
            Spacer(Modifier.height(8.dp))
            Text(
                "长按二维码保存到相册，或截图后扫码付款",
                color = textSub,
                fontSize = 11.sp,
            )
        }

        // 收款信息。
        Spacer(Modifier.height(if (method.qr.isNotBlank()) 10.dp else 4.dp))
        // Only the exact type "bank" shows the three bank fields. Every other type, including
        // unknown ones, shows the single account field.
        if (method.type == "bank") {
            InfoRow("开户行", method.bankName) { onCopy("开户行", method.bankName) }
            InfoRow("卡号", method.bankCard) { onCopy("卡号", method.bankCard) }
            InfoRow("户名", method.bankHolder) { onCopy("户名", method.bankHolder) }
        } else {
            InfoRow("收款账号", method.account) { onCopy("收款账号", method.account) }
        }
    }
}

/** 收款信息行（短标签 + 值 + 复制按钮；值为空则隐藏该行）。 */
@Composable
private fun InfoRow(label: String, value: String, onCopy: () -> Unit) {
    // Returning before the Row means a blank value emits nothing at all, so callers can pass
    // optional fields without their own checks.
    if (value.isBlank()) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 64dp label width lines up values across rows. The weighted value takes the
        // remaining width, keeping the copy button at the end.
        Text(label, modifier = Modifier.width(64.dp), color = textSub, fontSize = 12.5.sp)
        Text(value, modifier = Modifier.weight(1f), color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // Only the small copy chip is clickable, so tapping the value text itself does not copy.
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(surfaceMuted)
                .clickable { onCopy() }
                .padding(horizontal = 12.dp, vertical = 5.dp),
        ) {
            Text("复制", color = amber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 「开通后立即生效」单行（圆底勾选图标 + 文字）。 */
@Composable
private fun LiveLine(text: String) {
    // The top alignment keeps the icon level with the first line when the text wraps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // RoundedCornerShape(50) rounds 50 percent of each side, so the 16dp box becomes a circle.
        // The 3dp top padding centers it on the 19sp first line.
        Box(
            Modifier
                .padding(top = 3.dp)
                .size(16.dp)
                .clip(RoundedCornerShape(50))
                .background(memberSoft),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description leaves the check icon to accessibility as decoration; the
            // text beside it carries the meaning.
            Icon(Icons.Filled.Check, null, Modifier.size(10.dp), tint = amber)
        }
        Spacer(Modifier.width(8.dp))
        Text(text, color = Color(0xFF4A5058), fontSize = 12.5.sp, lineHeight = 19.sp)
    }
}
