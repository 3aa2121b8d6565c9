/*
 * Follows the paid-membership path: AppBus.notifyNeedPay raises the paywall, which leads to plans,
 * an order and a confirm step that comes back unpaid. It also covers the fallback when no online
 * pay methods exist, the state shown to a member, and the invite screen reached from Discover.
 * Results are read from the server store under its lock, from the clipboard and from the shadow's
 * started activities.
 */
package com.brirerex.app.ui.screen

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.StandIn
import com.brirerex.app.data.AppBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Paywall → plans → pay order → confirm (billing answers unpaid); member state; invite. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = mainThreadRule()

    private val store get() = stand.server.store
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Text of the clipboard's first item, or null when nothing has been copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
    private fun orders() = synchronized(store) { store.orders.filter { it.userId == stand.user.id } }

    /**
     * Waits for the first tab so the app is running, then raises a need-pay reason on AppBus and
     * waits for the paywall to show it.
     */
    private fun overQuota(reason: String) {
        rule.stepText("社区")
        AppBus.notifyNeedPay(reason)
        rule.stepText(reason)
    }

    @Test
    fun paywallToPlansToPayConfirmStaysUnpaid() {
        overQuota("今日回复额度已用完")
        rule.stepText("每日回复额度")
        rule.onNodeWithText("开通会员解除限制").performClick()
        rule.step { stand.server.funnel.any { it.userId == stand.user.id && it.event == "paywall_click" } }
        rule.stepText("立即开通")
        rule.onNodeWithText("基础会员").performClick()
        rule.onNodeWithText("立即开通").performClick()
        rule.stepText("我已付款 · 立即开通")
        // Choosing the basic plan creates exactly one order for the user, whose plan is 'basic';
        // single() fails on zero or several.
        assertEquals("basic", orders().single().plan)
        // performScrollTo brings the first 复制 into view before the click, and the clipboard then
        // holds the pay account.
        rule.onAllNodesWithText("复制")[0].performScrollTo().performClick()
        assertEquals("pay-desk@127.0.0.1", clip())
        rule.onNodeWithText("我已付款 · 立即开通").performClick()
        // No payment is confirmed: the user stays a non-member, the order stays 'checking' and the
        // confirm button remains for another try.
        rule.step { ShadowToast.getTextOfLatestToast() == "暂未确认到付款，请稍后重试或联系客服补单" }
        assertFalse(synchronized(store) { stand.user.member })
        assertEquals("checking", orders().single().status)
        rule.onNodeWithText("我已付款 · 立即开通").assertExists()
    }

    @Test
    fun withoutOnlineMethodsTheOrderGoesToCustomerService() {
        // The pay methods are saved and emptied here; the finally block restores them whether or
        // not the steps pass.
        val methods = synchronized(store) { store.payMethods.also { store.payMethods = emptyList() } }
        try {
            overQuota("需要会员")
            rule.stepText("开通会员解除限制")
            rule.onNodeWithText("开通会员解除限制").performClick()
            rule.stepText("立即开通")
            rule.onNodeWithText("立即开通").performClick()
            rule.stepText("在线支付暂未开通")
            // With no methods the page offers customer service; the button is matched by substring
            // and its tap copies the service contact.
            rule.onNodeWithText("联系客服开通", substring = true).performClick()
            assertEquals("service-desk", clip())
        } finally {
            synchronized(store) { store.payMethods = methods }
        }
    }

    @Test
    fun memberSetByTheTestSeesMemberState() {
        // Membership is set before the paywall is raised, so it shows '当前：终身会员' and the plans page
        // shows '有效期至 永久' with a renew button.
        stand.setMember(stand.user.id)
        overQuota("看看会员")
        rule.stepText("当前：终身会员")
        rule.onNodeWithText("查看套餐").performClick()
        rule.stepText("有效期至 永久")
        rule.stepText("立即续费")
    }

    @Test
    fun inviteFromDiscoverShowsAndCopiesCodeAndShares() {
        rule.stepText("社区")
        rule.onNodeWithText("发现").performClick()
        rule.stepText("邀请朋友")
        rule.onNodeWithText("邀请朋友").performClick()
        // The invite code is read under the store's lock, then must appear on screen and on the
        // clipboard after 复制.
        val code = synchronized(store) { stand.user.inviteCode }
        rule.stepText(code)
        rule.onNodeWithText("复制").performClick()
        assertEquals(code, clip())
        rule.onNodeWithText("分享邀请链接").performClick()
        // The chooser is read from the application's shadow, whose queue holds the started
        // activity.
        val sent = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        // After sharing, the clipboard text still contains the code.
        assertEquals(true, clip()!!.contains(code))
    }
}
