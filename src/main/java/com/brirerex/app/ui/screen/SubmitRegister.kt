/*
 * Registers the phone, SMS code, nickname and avatar style with the age group fixed to "over18".
 * On success it fills Session, saves the token and moves the caller's step to 1.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.util.friendlyMessage

internal suspend fun submitRegister(
    phone: String,
    code: String,
    nickname: String,
    avatarStyle: String,
    context: Context,
    step: MutableIntState,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        // The fourth parameter is left at its default value
        val resp = ApiProvider.apiAuth.register(phone, code, nickname, ageGroup = "over18", avatarStyle = avatarStyle)
        val data = resp.data
        // Success needs both code 0 and a data body, so code 0 with null data is shown as an
        // error.
        if (resp.code == 0 && data != null) {
            Session.token = data.token
            Session.profile = data.profile
            TokenStore.saveToken(context, data.token)
            step.intValue = 1
        } else error.value = resp.msg.ifBlank { "注册失败" }
    } catch (e: Exception) {
        error.value = e.friendlyMessage("注册失败，请稍后重试")
    } finally {
        // Cleared on every path, including exceptions, so the caller's loading indicator never
        // stays on.
        loading.value = false
    }
}
