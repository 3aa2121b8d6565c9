/*
 * Draws the sign-in screen and keeps every form value in local Compose state, with a mode flag
 * choosing between a phone plus SMS-code form and an account plus password form. Sending a code
 * and submitting the form are handed to sendSmsCode and LoginClick, which receive the state
 * holders for loading, error, notice, countdown and sending. On entry the screen requests WeChat
 * login settings from ApiProvider.apiAuth, and only after that request finishes or fails does it
 * start collecting WeChatAuthBus.result through a WeChatAuthCollector. The agreed flag is shared
 * by the checkbox, the WeChat button and LoginClick.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.wechat.WeChatAuth
import com.brirerex.app.data.wechat.WeChatAuthBus
import com.brirerex.app.ui.component.PillField
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录/注册页：
 * - 顶部品牌区（圆环 Logo + 标题 + 副标题）
 * - 主卡片：手机号验证码登录或账号密码登录
 * - 微信授权登录、用户协议勾选、底部「立即注册」
 * 表单值用 remember（非 saveable）。
 */
@Composable
fun LoginScreen(context: Context, onLoggedIn: () -> Unit, onRegister: () -> Unit = {}) {
    // A delegated var, so flipping it recomposes the card title, the fields, the button label and
    // the switch link; false starts on the phone form.
    var useAccountLogin by remember { mutableStateOf(false) }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Seconds left before another code may be requested; any value of 0 or less lets the send
    // button work again.
    val countdown = remember { mutableIntStateOf(0) }
    // Set to true in the click handler before the coroutine starts, so the send button disables at
    // once and a double tap cannot fire two requests.
    val sending = remember { mutableStateOf(false) }
    // Null hides the terms dialog; "user" shows the user agreement and any other value shows the
    // privacy policy.
    val agreement = remember { mutableStateOf<String?>(null) }
    // 用户协议与隐私政策默认勾选（仍可取消）
    val agreed = remember { mutableStateOf(true) }
    val wxEnabled = remember { mutableStateOf(false) }
    val wxAppId = remember { mutableStateOf("") }
    val wxBusy = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves composition, including any
    // send still in flight.
    val scope = rememberCoroutineScope()

    // Keyed on the count itself, so each decrement restarts the effect and waits another second,
    // stepping 3 → 2 → 1 → 0 in about three seconds; at 0 the body does nothing and the loop
    // stops.
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }

    // 拉取微信登录配置（AppID 由服务器下发）
    LaunchedEffect(Unit) {
        // Any exception becomes null, and a non-zero code or missing data is ignored too, so in
        // each of those cases the WeChat section stays hidden. The collect call that follows
        // suspends this effect for as long as the flow runs, which is why it comes after the
        // config fetch.
        val cfg = runCatching { ApiProvider.apiAuth.wechatConfig() }.getOrNull()
        if (cfg != null && cfg.code == 0) {
            cfg.data?.let {
                wxEnabled.value = it.enabled
                wxAppId.value = it.appId
            }
        }
        // 收集微信 SDK 授权结果：拿到 code 后调服务器用户登录
        WeChatAuthBus.result.collect(WeChatAuthCollector(context, onLoggedIn, error, wxBusy))
    }

    // The gradient glow Box is drawn first so the content Column stacks above it.
    Box(Modifier.fillMaxSize().background(pageBg)) {
        // 顶部品牌光晕
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp)
                .background(Brush.verticalGradient(listOf(brandYellow.copy(alpha = 0.18f), Color.Transparent))),
        )

        // imePadding shrinks the column when the keyboard opens, so the weighted Spacer near the
        // end gives up space before the form is covered.
        Column(
            modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(64.dp))

            // ===== 品牌区（圆环 Logo + 标题 + 副标题） =====
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(amber, brandYellow))),
                contentAlignment = Alignment.Center,
            ) {
                // 简化的圆环 Logo
                Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                    // The ring is an empty circle with only a border; the dot below is aligned
                    // top-center and raised 1dp so it sits on the ring's edge.
                    Box(Modifier.fillMaxSize().clip(CircleShape).border(2.5.dp, Color(0xFF1A1A1A), CircleShape))
                    Box(Modifier.size(7.dp).align(Alignment.TopCenter).offset(y = (-1).dp).clip(CircleShape).background(Color(0xFF1A1A1A)))
                    Text("斯", color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("斯慕圈", color = textMain, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text("同频的人，都在这里", color = textSub, fontSize = 13.sp, letterSpacing = 0.5.sp)

            Spacer(Modifier.height(34.dp))

            // ===== 主卡片（登录表单） =====
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(cardSurface)
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(if (useAccountLogin) "账号密码登录" else "手机号登录", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))

                if (useAccountLogin) {
                    // 账号密码登录
                    PillField(account.value, { account.value = it }, "账号 / 手机号")
                    Spacer(Modifier.height(10.dp))
                    PillField(password.value, { password.value = it }, "密码", keyboardType = KeyboardType.Password, password = true)
                } else {
                    // 手机号验证码登录
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.padding(end = 4.dp), contentAlignment = Alignment.Center) {
                            Text("+86", color = textSub, fontSize = 14.sp)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The whole edit is rejected when it would exceed 11 characters, so
                        // pasting a 12-digit string leaves the field unchanged; characters are not
                        // checked here.
                        PillField(phone.value, { if (it.length <= 11) phone.value = it }, "手机号", Modifier.weight(1f), KeyboardType.Phone)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Same all-or-nothing limit as the phone field: a seventh character is
                        // dropped, along with the rest of that edit.
                        PillField(smsCode.value, { if (it.length <= 6) smsCode.value = it }, "短信验证码", Modifier.weight(1f), KeyboardType.Number)
                        Spacer(Modifier.width(10.dp))
                        // Blocks a resend both during the countdown and while a request is
                        // pending, since the countdown may not have been set yet at that point.
                        val canSend = countdown.intValue <= 0 && !sending.value
                        Box(
                            Modifier.height(46.dp).clip(RoundedCornerShape(12.dp))
                                .background(if (canSend) brandYellow.copy(alpha = 0.16f) else surfaceMuted)
                                .clickable(enabled = canSend) {
                                    // trim only removes outer spaces, so "138 0000 0000" stays 13
                                    // characters long and gets the 11-digit error.
                                    val p = phone.value.trim()
                                    if (p.length == 11) {
                                        // Old messages are cleared and sending is set before
                                        // launching, so the UI reflects the new request in the
                                        // same frame.
                                        error.value = null; notice.value = null; sending.value = true
                                        scope.launch { sendSmsCode(p, notice, countdown, error, sending) }
                                    } else { error.value = "请先输入 11 位手机号" }
                                }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Label priority is sending first, then the remaining seconds, then
                            // the default prompt.
                            Text(
                                if (sending.value) "发送中" else if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码",
                                color = if (canSend) amber else textSub, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // error and notice are independent, so both lines can show at once; switching
                // modes clears only error.
                error.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = dangerRed, fontSize = 12.sp) }
                notice.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = amber, fontSize = 12.sp) }

                Spacer(Modifier.height(16.dp))
                // 主按钮 + 登录/注册切换
                Box(
                    Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
                        .background(Brush.horizontalGradient(listOf(amber, brandYellow)))
                        .clickable(enabled = !loading.value) {
                            // LoginClick(...) returns a function that the trailing () runs at
                            // once. The mode is passed as a fresh state holding the current flag,
                            // so a write to it inside does not change useAccountLogin.
                            LoginClick(scope, mutableStateOf(useAccountLogin), agreed, account, password,
                                phone, smsCode, error, loading, context, onLoggedIn)()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label while loading, and the clickable above is
                    // disabled for the same period.
                    if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFF1A1A1A), strokeWidth = 2.dp)
                    else Text(if (useAccountLogin) "登 录" else "登录 / 注册", color = Color(0xFF1A1A1A), fontSize = 15.5.sp, fontWeight = FontWeight.ExtraBold)
                }

                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Switching keeps the values typed into both forms and clears only the error
                    // message.
                    Text(
                        if (useAccountLogin) "改用验证码登录" else "改用账号密码登录",
                        color = textSub, fontSize = 12.5.sp,
                        modifier = Modifier.clickable { useAccountLogin = !useAccountLogin; error.value = null }.padding(6.dp),
                    )
                }
            }

            // 微信授权登录（仅当服务器下发 AppID 时展示）
            if (wxEnabled.value && wxAppId.value.isNotBlank()) {
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(44.dp).height(1.dp).background(stroke))
                    Text(" 或使用以下方式 ", color = textSub, fontSize = 11.5.sp)
                    Box(Modifier.width(44.dp).height(1.dp).background(stroke))
                }
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(12.dp))
                        // 微信绿
                        .background(Color(0xFF07C160))
                        .clickable(enabled = !loading.value && !wxBusy.value) {
                            // The agreement check runs before anything else; return@clickable
                            // leaves only the lambda, not the composable.
                            if (!agreed.value) { error.value = "请先阅读并同意用户协议与隐私政策"; return@clickable }
                            error.value = null
                            // launch returns a message on failure and null otherwise; a successful
                            // result arrives later through WeChatAuthBus, not here.
                            val err = WeChatAuth.launch(context, wxAppId.value)
                            if (err != null) error.value = err
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows wxBusy, which only the collector changes, so the spinner follows the
                    // server login started from the bus result.
                    if (wxBusy.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("微信一键登录", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(18.dp))
            // 协议勾选
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Toggles agreed, which gates the WeChat button here and is passed to LoginClick
                // for the main button.
                Box(
                    Modifier.size(18.dp).clip(CircleShape).background(if (agreed.value) brandYellow else surfaceMuted)
                        .clickable { agreed.value = !agreed.value },
                    contentAlignment = Alignment.Center,
                ) {
                    if (agreed.value) Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = Color(0xFF1A1A1A))
                }
                Spacer(Modifier.width(8.dp))
                Text("我已阅读并同意", color = textSub, fontSize = 11.5.sp)
                // Clicking only sets the dialog type; the dialog itself is composed after the root
                // Box.
                Text("《用户协议》", color = amber, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { agreement.value = "user" })
                Text("与", color = textSub, fontSize = 11.5.sp)
                Text("《隐私政策》", color = amber, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { agreement.value = "privacy" })
            }

            // The weighted Spacer takes the leftover height, keeping the register row at the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))
            Row(Modifier.padding(bottom = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("还没有账号？", color = textSub, fontSize = 12.5.sp)
                Text("立即注册", color = amber, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onRegister() }.padding(horizontal = 4.dp, vertical = 6.dp))
            }
        }
    }

    // Dismissing the dialog and pressing its button both reset agreement to null, which removes
    // the dialog on the next recomposition.
    agreement.value?.let { type ->
        AlertDialog(
            onDismissRequest = { agreement.value = null },
            confirmButton = { TextButton(onClick = { agreement.value = null }) { Text("知道了", color = brandYellow) } },
            title = { Text(if (type == "user") "用户协议" else "隐私政策", color = textMain, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    if (type == "user") "欢迎使用斯慕圈。您在使用本平台发布动态、图片、评论及参与互动时，须遵守国家法律法规与平台社区规范，不得发布违法违规、侵权或低俗内容。您所发布的原创内容著作权归您所有，但您授予平台在提供服务范围内展示、存储与分发的非独占许可。平台有权对违规内容采取删除、限流或封禁账号等措施。"
                    else "我们重视您的隐私。本平台仅在为您提供服务所必需的范围内收集手机号、验证码、昵称、头像及您主动填写的城市、简介等信息，用于账号登录、身份校验与内容展示。我们不会向无关第三方出售您的个人信息；您可随时在设置中清除缓存或注销账号。详细数据使用方式以平台公示的隐私政策为准。",
                    color = textMain, fontSize = 13.sp, lineHeight = 20.sp,
                )
            },
            containerColor = cardSurface,
        )
    }
}
