/*
 * Receives WeChat SDK callbacks in a short-lived activity, turns a login (SendAuth) response into
 * a WeChatAuthResult and publishes it through WeChatAuthBus. onCreate builds the IWXAPI from the
 * stored app id and passes the launching intent to it, and the SDK then calls onReq or onResp.
 * Both callbacks end in finish().
 */
package com.brirerex.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brirerex.app.data.wechat.WeChatAuth
import com.brirerex.app.data.wechat.WeChatAuthBus
import com.brirerex.app.data.wechat.WeChatAuthResult
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = WeChatAuth.currentAppId(this)
        // With no app id no API can be created, so the activity closes at once.
        if (appId.isBlank()) { finish(); return }
        api = WXAPIFactory.createWXAPI(this, appId, false)
        // If the SDK does not accept the intent, no callback will arrive, so the activity closes
        // instead of waiting.
        if (api == null || api?.handleIntent(intent, this) != true) finish()
    }

    /**
     * setIntent keeps getIntent() current when an existing instance receives a new callback.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); api?.handleIntent(intent, this) }
    override fun onReq(req: BaseReq) { finish() }
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            val result = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // A successful reply is still turned into an error when stateMismatch flags
                    // the returned state, so its code is not passed on.
                    if (WeChatAuth.stateMismatch(this, resp.state)) {
                        WeChatAuthResult(errorMessage = "微信授权校验失败，请重试")
                    } else WeChatAuthResult(code = resp.code, state = resp.state)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatAuthResult(errorMessage = "已取消微信登录")
                BaseResp.ErrCode.ERR_AUTH_DENIED -> WeChatAuthResult(errorMessage = "微信授权被拒绝")
                else -> WeChatAuthResult(errorMessage = "微信授权失败，请重试")
            }
            // Only SendAuth responses are published; any other response just closes the activity.
            WeChatAuthBus.emit(result)
        }
        finish()
    }
}
