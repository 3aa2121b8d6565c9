/*
 * Performs one SMS code request and reports the outcome only through the caller's Compose state
 * holders: a tip message and countdown value on success, or an error message when the server
 * rejects the request or the call throws.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.util.friendlyMessage

/** Requests an SMS verification code and starts the resend countdown on success. */
internal suspend fun sendSmsCode(
    phone: String,
    tipState: MutableState<String?>,
    countdownState: MutableIntState,
    errorState: MutableState<String?>,
    sendingCodeState: MutableState<Boolean>,
) {
    try {
        val response = ApiProvider.apiAuth.sendSms(phone)
        if (response.ok) {
            tipState.value = response.data?.msg ?: "验证码已发送"
            countdownState.intValue = 60
        } else {
            errorState.value = response.msg.ifBlank { "验证码发送失败" }
        }
    } catch (error: Exception) {
        errorState.value = error.friendlyMessage("验证码发送失败，请稍后重试")
    } finally {
        // Reset in finally so the sending flag clears whether the call succeeds, is rejected or
        // throws.
        sendingCodeState.value = false
    }
}
