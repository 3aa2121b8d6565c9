package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.brirerex.app.util.isValidPhone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Forwards to the login screen action with the state it captured. */
internal class LoginScreenLambda3(
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val context: Context,
    private val function: () -> Unit,
) : () -> Any? {
    /**
     * Hands the captured values on in the order they were captured and returns the action's result
     * unchanged, so callers see exactly what loginScreenAction returns.
     */
    override fun invoke(): Any? {
        return loginScreenAction(scope, state1, state2, state3, state4, state5, state6, state7, state8, context, function)
    }
}

/**
 * The login button's click: terms first, then the fields of the chosen mode; the first failing check
 * is shown, else loading starts and submitLogin runs in scope.
 */
@Suppress("UNCHECKED_CAST")
internal fun loginScreenAction(
    scope: CoroutineScope,
    modePw: MutableState<*>,
    agreed: MutableState<*>,
    account: MutableState<*>,
    password: MutableState<*>,
    phone: MutableState<*>,
    smsCode: MutableState<*>,
    error: MutableState<*>,
    loading: MutableState<*>,
    context: Context,
    onLoggedIn: () -> Unit,
): Any? {
    val err = error as MutableState<String?>
    val useAccountLogin = modePw.value == true
    if (agreed.value != true) { err.value = "请先阅读并同意用户协议与隐私政策"; return null }
    val msg = when {
        useAccountLogin && (account.value as String).isBlank() -> "请输入账号或手机号"
        useAccountLogin && (password.value as String).isBlank() -> "请输入密码"
        !useAccountLogin && !isValidPhone(phone.value as String) -> "请输入正确的 11 位手机号"
        !useAccountLogin && (smsCode.value as String).length != 6 -> "请输入 6 位短信验证码"
        else -> null
    }
    if (msg != null) { err.value = msg; return null }
    err.value = null; (loading as MutableState<Boolean>).value = true
    return scope.launch {
        submitLogin(context, onLoggedIn, modePw as MutableState<Boolean>, account as MutableState<String>,
            password as MutableState<String>, phone as MutableState<String>, smsCode as MutableState<String>, err, loading)
    }
}
