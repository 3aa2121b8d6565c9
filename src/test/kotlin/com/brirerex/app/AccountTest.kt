/*
 * Drives the app in Robolectric through registration, onboarding and WeChat login, then checks
 * what the server store and TokenStore hold. Tests find things by their visible text. field picks
 * text inputs by their position on screen, and click first scrolls to a node when it can. Tests
 * read or change the StandIn store only inside synchronized blocks.
 */
package com.brirerex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Register and onboarding, the onboarding gate for a returning user, and WeChat login (issue 5). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so the server is ready before MainActivity
     * starts.
     */
    @get:Rule(order = 0) val stand = StandIn(loggedIn = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * runCatching ignores a failed scroll, for example when the node is not inside a scrollable
     * container.
     */
    private fun click(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    private fun savedToken() = runBlocking { TokenStore.getToken(ctx) }
    private fun storeUser(phone: String) = synchronized(stand.server.store) { stand.server.store.users.values.firstOrNull { it.phone == phone } }

    /** Register link → account step (phone, code, nickname) → gender and age → roles → finish. */
    private fun openRegisterAndGetCode(): Pair<String, String> {
        // For a non-negative nanoTime, the suffix lies between 10,000,000 and 99,999,998. It
        // therefore always has 8 digits, and the phone number has 11.
        val phone = "137" + (10_000_000 + System.nanoTime() % 89_999_999)
        rule.awaitText("立即注册")
        click("立即注册")
        rule.awaitText("创建账号")
        field(0).performTextInput(phone)
        click("获取验证码")
        // Waits for the server to record a code before reading it.
        rule.await { stand.server.smsCode(phone) != null }
        return phone to stand.server.smsCode(phone)!!
    }

    @Test
    fun registerAndOnboardingLandOnTabs() {
        val (phone, code) = openRegisterAndGetCode()
        field(1).performTextInput(code)
        val nick = "新人" + System.nanoTime() % 100_000
        field(2).performTextInput(nick)
        click("女孩")
        click("我已阅读并同意《用户协议》与《隐私政策》")
        click("下一步")
        rule.awaitText("性别与年龄")
        // Right after the account step, the token in Session must already be saved in TokenStore.
        assertEquals(Session.token, savedToken())
        click("女")
        field(0).performTextInput("25")
        click("下一步")
        rule.awaitText("Switch")
        click("Switch")
        click("下一步")
        rule.awaitText("资料已完成")
        click("暂时放弃，先逛逛")
        rule.awaitText("社区")
        val u = storeUser(phone)!!
        // One list compares every field, so a failure shows all stored values at once. The 女孩
        // choice is expected as avatarStyle "girl", and the Switch role as the tag "switch".
        assertEquals(listOf(nick, "girl", "female", "25", "[switch]", "true"),
            listOf(u.nickname, u.avatarStyle, u.gender, "${u.age}", "${u.attrs.roleTags}", "${u.completed}"))
    }

    @Test
    fun accountStepRefusesUntickedTermsEmptyNicknameAndWrongCode() {
        val (phone, code) = openRegisterAndGetCode()
        field(1).performTextInput(code)
        field(2).performTextInput("新人" + System.nanoTime() % 100_000)
        click("下一步")
        rule.awaitText("请先阅读并同意用户协议与隐私政策")
        click("我已阅读并同意《用户协议》与《隐私政策》")
        field(2).performTextClearance()
        click("下一步")
        rule.awaitText("请填写昵称，填写后才能进入下一步")
        field(2).performTextInput("新人" + System.nanoTime() % 100_000)
        field(1).performTextClearance()
        // Picks a code that cannot equal the real one.
        field(1).performTextInput(if (code == "000000") "111111" else "000000")
        click("下一步")
        rule.awaitText("验证码错误或已失效")
        // A refused account step must leave no user and no saved token.
        assertEquals(null, storeUser(phone))
        assertEquals("", savedToken())
    }

    @Test
    fun returningUserWhoNeedsOnboardingResumesAtRoles() {
        val user = stand.newUser()
        // With step 3 and completed false, a restart is expected to open at the completed-profile
        // page.
        synchronized(stand.server.store) { user.step = 3; user.completed = false }
        runBlocking { TokenStore.saveToken(ctx, stand.server.tokenFor(user.id)) }
        rule.activityRule.scenario.recreate()
        rule.awaitText("资料已完成")
        click("开通会员")
        rule.await { synchronized(stand.server.store) { user.completed } }
        // Choosing membership from that page finishes onboarding, yet the user is still not a
        // member afterwards.
        assertTrue(!user.member)
    }

    /** The WeChat app's reply, as it hands it to WXEntryActivity. */
    private fun wechatReply(code: String, state: String) {
        // Writes a successful SendAuth response, errCode 0, with the given code and state into the
        // extras.
        val extras = Bundle().also { SendAuth.Resp().apply { this.code = code; this.state = state; errCode = 0 }.toBundle(it) }
        val content = "weixin://sendresp"
        val intent = Intent(ctx, WXEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", 1)
        // create() starts WXEntryActivity with this intent, as the WeChat app's reply would.
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
    }

    @Test
    fun wechatLoginRefusesWrongStateThenLogsIn() {
        synchronized(stand.server.store) { stand.server.store.wechatEnabled = true }
        try {
            rule.activityRule.scenario.recreate()
            rule.awaitText("微信一键登录")
            // With no WeChat app present, the click only shows the install prompt.
            click("微信一键登录")
            rule.awaitText("请先安装微信")
            // What WeChatAuth.launch keeps before handing over to the WeChat app.
            ctx.getSharedPreferences("huiyu_wechat", Context.MODE_PRIVATE).edit()
                .putString("app_id", "wx0000000000000000").putString("state", "huiyu_0123456789ab").commit()
            // A state different from the saved one must be refused.
            wechatReply(stand.server.wechatCode("openid-a"), "huiyu_other")
            rule.awaitText("微信授权校验失败，请重试")
            wechatReply(stand.server.wechatCode("openid-a"), "huiyu_0123456789ab")
            // A new WeChat account has onboarding ahead of it: the gate opens it at gender and age.
            rule.awaitText("性别与年龄")
            assertEquals(Session.token, savedToken())
            assertTrue(synchronized(stand.server.store) { stand.server.store.users.values.any { it.wechatOpenId == "openid-a" } })
        } finally {
            // The finally block turns the flag off even when an assertion fails.
            synchronized(stand.server.store) { stand.server.store.wechatEnabled = false }
        }
    }
}
