/*
 * Asks the server to text a registration code to the phone and reports the outcome through the
 * caller's Compose state holders.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.util.friendlyMessage

internal suspend fun sendRegisterSms(
    phone: String,
    tip: MutableState<String?>,
    countdown: MutableIntState,
    localError: MutableState<String?>,
    sendingCode: MutableState<Boolean>,
) {
    try {
        val resp = ApiProvider.apiAuth.sendSms(phone, "register")
        if (resp.ok) {
            // A successful reply without a message body gets a fixed confirmation text, and the
            // resend countdown starts at 60.
            tip.value = resp.data?.msg ?: "验证码已发送"
            countdown.intValue = 60
        } else localError.value = resp.msg.ifBlank { "验证码发送失败" }
    } catch (e: Exception) {
        localError.value = e.friendlyMessage("验证码发送失败，请稍后重试")
    } finally {
        // Runs after success, a server error or an exception, so the caller's sending flag is
        // cleared on every path.
        sendingCode.value = false
    }
}
