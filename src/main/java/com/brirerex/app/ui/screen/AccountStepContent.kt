/*
 * Renders the account step of a registration form as a composable extension on ColumnScope,
 * reading and writing only the state holders its caller passes in. The phone, code and nickname
 * fields reject edits beyond 11, 6 and 12 characters. The send-code box validates the phone, marks
 * a send as in progress and launches sendRegisterSms in the supplied scope, handing it tip,
 * countdown, localError and sendingCode to update. The Next button validates the fields in a fixed
 * order and calls onSend with trimmed values only when every check passes.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.ui.component.GradientButton
import com.brirerex.app.ui.component.PillField
import com.brirerex.app.ui.theme.FS_META
import com.brirerex.app.ui.theme.FS_NOTE
import com.brirerex.app.ui.theme.FS_SMALL
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.isValidPhone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Step 1 — Account: phone + code + nickname + avatar + terms. */
@Composable
internal fun ColumnScope.AccountStepContent(
    phone: MutableState<String>,
    code: MutableState<String>,
    nickname: MutableState<String>,
    avatarStyle: MutableState<String?>,
    agreed: MutableState<Boolean>,
    countdown: MutableIntState,
    sendingCode: MutableState<Boolean>,
    localError: MutableState<String?>,
    tip: MutableState<String?>,
    error: String?,
    loading: Boolean,
    scope: CoroutineScope,
    onSend: (String, String, String?, String?) -> Unit,
) {
    Text("创建账号", color = textMain, fontSize = FS_SUB, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text("手机号验证即可注册，无需设置密码", color = textSub, fontSize = FS_SMALL)
    Spacer(Modifier.height(14.dp))

    // Phone + country code
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.padding(end = 4.dp), contentAlignment = Alignment.Center) {
            Text("+86", color = textSub, fontSize = 14.sp)
        }
        Spacer(Modifier.width(8.dp))
        PillField(phone.value, {
            // An edit longer than 11 characters is dropped whole rather than cut down, so pasting
            // a 12-character string leaves the previous value in place.
            if (it.length <= 11) phone.value = it
        }, "手机号", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Phone)
    }
    Spacer(Modifier.height(10.dp))

    // Verification code + send button
    Row(verticalAlignment = Alignment.CenterVertically) {
        PillField(code.value, {
            // Same whole-edit rejection with a limit of 6; the field restricts entry only through
            // the keyboard type, so other characters can still arrive, for example by pasting.
            if (it.length <= 6) code.value = it
        }, "短信验证码", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
        Spacer(Modifier.width(10.dp))
        // One condition, countdown at or below zero and no send running, drives the enabled state,
        // background and border together; with countdown 30 the box is muted and ignores taps.
        Box(
            modifier = Modifier
                .height(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (countdown.intValue <= 0 && !sendingCode.value) brandYellow.copy(alpha = 0.16f) else surfaceMuted)
                .border(1.dp, if (countdown.intValue <= 0 && !sendingCode.value) brandYellow.copy(alpha = 0.5f) else stroke, RoundedCornerShape(12.dp))
                .clickable(enabled = countdown.intValue <= 0 && !sendingCode.value) {
                    // The phone is trimmed before validation and the trimmed value is what gets
                    // sent, so surrounding spaces neither fail the check nor reach the request.
                    val normalized = phone.value.trim()
                    if (!isValidPhone(normalized)) {
                        localError.value = "请先输入正确的 11 位手机号"
                        return@clickable
                    }
                    localError.value = null
                    tip.value = null
                    // This is set before the coroutine starts so the box disables on this same tap
                    // and a second tap cannot launch a parallel request; sendRegisterSms receives
                    // sendingCode so it can reset it.
                    sendingCode.value = true
                    scope.launch {
                        sendRegisterSms(
                            phone = normalized,
                            tip = tip,
                            countdown = countdown,
                            localError = localError,
                            sendingCode = sendingCode,
                        )
                    }
                }
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label follows a fixed priority: "发送中" while sending, then the remaining seconds
            // such as "30s", otherwise the default prompt.
            Text(
                if (sendingCode.value) "发送中" else if (countdown.intValue > 0) "${countdown.intValue}s" else "获取验证码",
                color = if (countdown.intValue <= 0 && !sendingCode.value) amber else textSub,
                fontSize = FS_META,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    Spacer(Modifier.height(10.dp))

    // Nickname (required, at most 12 chars)
    PillField(
        nickname.value,
        {
            if (it.length <= 12) nickname.value = it
            // Any nickname edit clears the local error, including an edit rejected by the length
            // cap.
            localError.value = null
        },
        "昵称（必填，2-12 个字）",
        modifier = Modifier.fillMaxWidth(),
    )

    // Errors / tips
    (localError.value ?: error)?.let {
        // A local validation message takes precedence over the caller's error, so the caller's
        // error only appears once localError is null.
        Spacer(Modifier.height(8.dp))
        Text(it, color = dangerRed, fontSize = FS_NOTE)
    }
    tip.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = amber, fontSize = FS_NOTE)
    }

    Spacer(Modifier.height(14.dp))

    // Avatar selection
    Text("默认头像", color = textMain, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // avatarStyle can stay null if the user picks neither chip, and that null is passed
        // through to onSend unchanged.
        OptionChip("男孩", avatarStyle.value == "boy", modifier = Modifier.weight(1f)) { avatarStyle.value = "boy" }
        Spacer(Modifier.width(12.dp))
        OptionChip("女孩", avatarStyle.value == "girl", modifier = Modifier.weight(1f)) { avatarStyle.value = "girl" }
    }

    Spacer(Modifier.height(16.dp))

    // Next button
    GradientButton(
        "下一步",
        onClick = {
            // Checks run in order; only the first failing one is reported.
            if (!isValidPhone(phone.value)) {
                // The phone is validated here as typed, while the value later passed to onSend is
                // trimmed.
                localError.value = "请输入正确的 11 位手机号"
                return@GradientButton
            }
            if (code.value.trim().length != 6) {
                // Length is measured after trimming, so " 12345" fits the 6-character field but
                // counts as 5 and fails.
                localError.value = "请输入 6 位验证码"
                return@GradientButton
            }
            if (nickname.value.isBlank()) {
                // A blank nickname gets its own message before the length check, which would
                // otherwise report it as too short.
                localError.value = "请填写昵称，填写后才能进入下一步"
                return@GradientButton
            }
            if (nickname.value.trim().length < 2) {
                // The trimmed length must be at least 2, so " a " counts as 1 and fails; the upper
                // bound of 12 is enforced only by the field's input cap.
                localError.value = "昵称至少 2 个字"
                return@GradientButton
            }
            if (!agreed.value) {
                // Agreement is checked last, so its message appears only after every field above
                // has passed.
                localError.value = "请先阅读并同意用户协议与隐私政策"
                return@GradientButton
            }
            localError.value = null
            onSend(phone.value.trim(), code.value.trim(), nickname.value.trim(), avatarStyle.value)
        },
        // 仅 loading 时禁用点击；校验失败时由 onClick 里显错误提示。
        enabled = !loading,
        loading = loading,
    )
}
