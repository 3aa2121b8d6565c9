/*
 * Starts a WeChat login and checks its callback. launch checks the app id and that WeChat is
 * installed, saves the app id and a random state in private preferences, clears WeChatAuthBus and
 * sends the request, and returns an error message or null on success. stateMismatch compares a
 * returned state with the saved one, so launch must run first.
 */
package com.brirerex.app.data.wechat

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID

object WeChatAuth {
    private const val PREF = "huiyu_wechat"
    private const val KEY_APP_ID = "app_id"
    private const val KEY_STATE = "state"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun currentAppId(context: Context): String =
        prefs(context).getString(KEY_APP_ID, "").orEmpty()

    private fun expectedState(context: Context): String =
        prefs(context).getString(KEY_STATE, "").orEmpty()

    /** 返回错误原因，成功则为 null */
    fun launch(context: Context, appId: String): String? {
        if (appId.isBlank()) return "微信登录尚未配置，请稍后再试"
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) return "请先安装微信"
        // The state is huiyu_ plus the first 12 hex characters of a dashless UUID, 18 characters
        // in all.
        val state = "huiyu_" + UUID.randomUUID().toString().replace("-", "").take(12)
        prefs(context).edit()
            .putString(KEY_APP_ID, appId)
            .putString(KEY_STATE, state)
            .apply()
        WeChatAuthBus.consume()
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = state
        return if (api.sendReq(req)) null else "拉起微信失败，请重试"
    }

    fun stateMismatch(context: Context, state: String?): Boolean {
        val expected = expectedState(context)
        // A missing saved state or a blank returned state counts as a mismatch.
        if (expected.isBlank() || state.isNullOrBlank()) return true
        return state != expected
    }
}
