/*
 * Opens the logged-in app's Me tab and checks what it shows from the server's data, where its
 * entries lead, and that logging out clears the saved and in-memory token. The first test writes a
 * city, a post and a follower into the store under its lock before opening the tab. The entry test
 * opens each screen, checks one of its texts and goes back. Opening the privacy settings hides the
 * bottom bar instead.
 */
package com.brirerex.app.me

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.ExperimentalTestApi
import com.brirerex.app.MainActivity
import kotlinx.coroutines.Dispatchers
import com.brirerex.app.StandIn
import com.brirerex.app.await
import com.brirerex.app.awaitText
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FollowRec

/** The Me tab: head, stats, my posts, the entries that open other screens, log out. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MeScreenTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun showsProfileStatsAndOwnPosts() {
        val s = stand.server.store
        synchronized(s) {
            stand.user.city = "杭州市"
            // A public post by this user, so it appears under "my posts".
            s.publish(stand.user, "我的第一条动态", "public", emptyList(), "short", "", "", "", 0)
            // A new user follows this user, which gives the follower count of 1 awaited below.
            s.follows += FollowRec(s.next("follow"), stand.newUser().id, stand.user.id, System.currentTimeMillis())
        }
        rule.openMe(stand)
        rule.awaitText("杭州市")
        // The post may not be composed yet when the tab opens. runCatching retries until scrolling
        // finds it instead of failing on the first miss.
        rule.await { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("我的第一条动态")) }.isSuccess }
        rule.onNodeWithText("粉丝").assertExists()
        rule.awaitText("1")
    }

    @Test
    fun entriesOpenTheirScreens() {
        rule.openMe(stand)
        rule.onNodeWithText("我的相册").performClick()
        rule.awaitText("我的相册 (0)")
        rule.back()
        rule.onNodeWithText("认证中心").performClick()
        rule.awaitText("三重认证")
        rule.back()
        rule.onNodeWithText("编辑资料").performClick()
        rule.awaitText("保存基础资料")
        rule.back()
        rule.onNodeWithText("属性自测").performClick()
        rule.awaitText("选出最接近你的一档，没有对错")
        rule.back()
        // Screens of other parts: the state opens an overlay, so the bottom bar goes away.
        rule.onNodeWithText("隐私设置").performClick()
        // The bottom bar's "社区" disappearing shows the settings opened as an overlay.
        rule.gone("社区")
    }

    @Test
    fun logoutReturnsToLoginAndDropsToken() {
        rule.openMe(stand)
        rule.scrollClick("退出登录")
        rule.awaitText("获取验证码")
        rule.await { runBlocking { TokenStore.getToken(rule.activity) }.isEmpty() }
        // The in-memory Session.token is emptied as well as the stored token.
        assertEquals("", Session.token)
    }
}
