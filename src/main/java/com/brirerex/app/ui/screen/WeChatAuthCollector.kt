/*
 * Reacts to WeChat authorization results collected from a flow: null values are skipped, and every
 * other value first triggers WeChatAuthBus.consume(). An error message or a missing code is
 * reported through errorState. Otherwise the code is sent to the auth API; on success the token
 * and profile go into Session, the token is saved through TokenStore, and onLoggedIn runs.
 */
package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.wechat.WeChatAuthBus
import com.brirerex.app.data.wechat.WeChatAuthResult
import com.brirerex.app.util.friendlyMessage

import kotlinx.coroutines.flow.FlowCollector

/** Exchanges a WeChat authorization code for a session and stores the token. */
internal class WeChatAuthCollector(
    private val context: Context,
    private val onLoggedIn: () -> Unit,
    private val errorState: MutableState<String?>,
    private val wxBusyState: MutableState<Boolean>,
) : FlowCollector<WeChatAuthResult?> {
    override suspend fun emit(value: WeChatAuthResult?) {
        val result = value ?: return
        WeChatAuthBus.consume()
        if (result.errorMessage != null) {
            errorState.value = result.errorMessage
            wxBusyState.value = false
            return
        }
        val code = result.code
        // A result with no error message but a null or blank code still counts as a failure and
        // never reaches the server.
        if (code.isNullOrBlank()) {
            errorState.value = "微信授权失败，请重试"
            wxBusyState.value = false
            return
        }
        wxBusyState.value = true
        errorState.value = null
        try {
            val response = ApiProvider.apiAuth.wechatLogin(code)
            val body = response.data
            // Code 0 alone is not enough: a 0 response with null data takes the error branch.
            if (response.code == 0 && body != null) {
                Session.token = body.token
                Session.profile = body.profile
                TokenStore.saveToken(context, body.token)
                onLoggedIn()
            } else {
                errorState.value = response.msg.ifBlank { "微信登录失败" }
            }
        } catch (error: Exception) {
            errorState.value = error.friendlyMessage("微信登录失败，请稍后再试")
        } finally {
            wxBusyState.value = false
        }
    }
}
