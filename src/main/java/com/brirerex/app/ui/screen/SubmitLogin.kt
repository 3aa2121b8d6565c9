/*
 * Sends one login request and turns its outcome into writes on the caller's Compose state:
 * failures fill the error state, while success fills the shared Session and the stored token
 * before the callback runs.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.util.friendlyMessage

// Logs in by password or SMS code, stores the session and token, and always clears the loading flag.
internal suspend fun submitLogin(
    context: Context,
    onLoggedIn: () -> Unit,
    modePw: MutableState<Boolean>,
    account: MutableState<String>,
    password: MutableState<String>,
    phone: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val resp = if (modePw.value) {
            ApiProvider.apiAuth.loginPw(account.value, password.value)
        } else {
            ApiProvider.apiAuth.loginSms(phone.value, code.value)
        }
        val data = resp.data
        // A success code without data still counts as failure, so Session never gets a null token.
        if (resp.code != 0 || data == null) {
            // A blank server message falls back to the fixed failure text.
            error.value = resp.msg.ifBlank { "登录失败" }
            return
        }
        Session.token = data.token
        Session.profile = data.profile
        TokenStore.saveToken(context, data.token)
        // Runs only after the token is both in memory and persisted.
        onLoggedIn()
    } catch (e: Exception) {
        error.value = e.friendlyMessage("登录失败，请稍后重试")
    } finally {
        // Also runs after the early return above, so loading is cleared on every exit path.
        loading.value = false
    }
}
