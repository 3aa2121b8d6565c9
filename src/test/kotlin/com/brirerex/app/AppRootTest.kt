/*
 * Checks start-up, login and logout of MainActivity in Robolectric. It covers SMS-code and
 * password login, the errors that keep the user on the login page, starting and stopping
 * WatchService, and a rejected saved token. AppRootTest starts logged out. AppRootSavedTokenTest
 * starts with StandIn(loggedIn = true) and expects the first tab straight away. Both apply the
 * StandIn rule before the activity rule.
 */
package com.brirerex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.notify.HuiyuNotifier
import com.brirerex.app.notify.WatchService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, session and login (AppRoot + LoginScreen) against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    @get:Rule(order = 0) val stand = StandIn(loggedIn = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun savedToken() = runBlocking { TokenStore.getToken(ApplicationProvider.getApplicationContext<Context>()) }

    @Test
    fun smsCodeLoginLandsOnFirstTabAndSavesToken() {
        val user = stand.newUser()
        rule.awaitText("获取验证码")
        // This first click comes before any phone number is typed.
        rule.onNodeWithText("获取验证码").performClick()
        field(0).performTextInput(user.phone)
        rule.onNodeWithText("获取验证码").performClick()
        rule.await { stand.server.smsCode(user.phone) != null }
        // The second text field takes the code the server recorded.
        field(1).performTextInput(stand.server.smsCode(user.phone)!!)
        rule.onNodeWithText("登录 / 注册").performClick()
        rule.awaitText("社区")
        // A successful login must persist the session token.
        assertEquals(Session.token, savedToken())
    }

    @Test
    fun wrongCodeOrEmptyPhoneShowsErrorAndStaysOnLogin() {
        val user = stand.newUser()
        rule.awaitText("登录 / 注册")
        rule.onNodeWithText("登录 / 注册").performClick()
        // Submitting with no phone number shows the phone-format error.
        rule.awaitText("请输入正确的 11 位手机号")
        field(0).performTextInput(user.phone)
        rule.onNodeWithText("获取验证码").performClick()
        rule.await { stand.server.smsCode(user.phone) != null }
        val wrong = if (stand.server.smsCode(user.phone) == "000000") "111111" else "000000"
        field(1).performTextInput(wrong)
        rule.onNodeWithText("登录 / 注册").performClick()
        rule.awaitText("验证码错误或已失效")
        // A refused code leaves no saved token, and the login button stays on screen.
        assertEquals("", savedToken())
        rule.onNodeWithText("登录 / 注册").assertExists()
    }

    @Test
    fun passwordLoginLandsOnFirstTab() {
        val user = stand.newUser()
        rule.awaitText("改用账号密码登录")
        rule.onNodeWithText("改用账号密码登录").performClick()
        field(0).performTextInput(user.nickname)
        // The test expects this password to be accepted for the account newUser creates, entered
        // together with its nickname.
        field(1).performTextInput("pw123456")
        rule.onNodeWithText("登 录").performClick()
        rule.awaitText("社区")
    }

    @Test
    fun loginStartsTheMessageGuardAndLogoutStopsIt() {
        // Reuses the password login, so the service is checked right after a real login.
        passwordLoginLandsOnFirstTab()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val started = app.nextStartedService
        assertEquals(WatchService::class.java.name, started.component!!.className)
        // Robolectric records the start; the service is run here as the system would run it.
        Robolectric.buildService(WatchService::class.java, started).create().startCommand(0, 1)
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // The watch notification must carry FLAG_ONGOING_EVENT. `and` binds tighter than `!=`, so
        // this line tests that bit.
        assertTrue(shadowOf(nm).getNotification(HuiyuNotifier.ID_WATCH).flags and Notification.FLAG_ONGOING_EVENT != 0)
        rule.onNodeWithText("我的").performClick()
        // The logout entry may lie below the visible area, so the scrollable node is scrolled to
        // it first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("退出登录"))
        rule.onNodeWithText("退出登录").performClick()
        rule.awaitText("获取验证码")
        // Logging out must stop the same service that login started.
        assertEquals(WatchService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun badSavedTokenGets401AndReturnsToLogin() {
        // The server rejects this token, and recreating the activity makes the app use it at
        // start-up.
        runBlocking { TokenStore.saveToken(ApplicationProvider.getApplicationContext<Context>(), "revoked") }
        rule.activityRule.scenario.recreate()
        rule.awaitText("获取验证码")
        // The 401 must also clear the saved token, not only bring back the login page.
        rule.await { savedToken().isEmpty() }
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppRootSavedTokenTest {
    @get:Rule(order = 0) val stand = StandIn(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun savedTokenStartsOnFirstTab() {
        rule.awaitText("社区")
        // The profile arrives after the tab shows, so the test waits until its id matches the
        // StandIn user.
        rule.await { Session.profile?.id == stand.user.id }
    }
}
