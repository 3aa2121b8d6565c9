package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.brirerex.app.util.isValidPhone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Forwards to the login screen action with the state it captured. */
internal class LoginClick(
    private val scope: CoroutineScope,
    private val modePw: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>,
    private val account: MutableState<String>,
    private val password: MutableState<String>,
    private val phone: MutableState<String>,
    private val smsCode: MutableState<String>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val onLoggedIn: () -> Unit,
) : () -> Any? {
    /**
     * Hands the captured values on in the order they were captured and returns the action's result
     * unchanged, so callers see exactly what loginScreenAction returns.
     */
    override fun invoke(): Any? {
        return loginScreenAction(scope, modePw, agreed, account, password, phone, smsCode, error, loading, context, onLoggedIn)
    }
}

/**
 * The login button's click: terms first, then the fields of the chosen mode; the first failing check
 * is shown, else loading starts and submitLogin runs in scope.
 */
internal fun loginScreenAction(
    scope: CoroutineScope,
    modePw: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    account: MutableState<String>,
    password: MutableState<String>,
    phone: MutableState<String>,
    smsCode: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    context: Context,
    onLoggedIn: () -> Unit,
): Any? {
    val useAccountLogin = modePw.value
    if (!agreed.value) { error.value = "请先阅读并同意用户协议与隐私政策"; return null }
    val msg = when {
        useAccountLogin && account.value.isBlank() -> "请输入账号或手机号"
        useAccountLogin && password.value.isBlank() -> "请输入密码"
        !useAccountLogin && !isValidPhone(phone.value) -> "请输入正确的 11 位手机号"
        !useAccountLogin && smsCode.value.length != 6 -> "请输入 6 位短信验证码"
        else -> null
    }
    if (msg != null) { error.value = msg; return null }
    error.value = null; loading.value = true
    return scope.launch {
        submitLogin(context, onLoggedIn, modePw, account,
            password, phone, smsCode, error, loading)
    }
}
