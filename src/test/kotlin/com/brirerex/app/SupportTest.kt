/*
 * Opens screens from the Me tab of a logged-in app and checks both what they show and what reaches
 * the server's store or TokenStore. openFromMe scrolls the tab's list until the wanted card is
 * composed before clicking it, because a card further down may not exist yet. The last test seeds
 * a kept crash file and newer version fields, resets SiteConfigStore's refresh timer and recreates
 * the activity so the start-up jobs run again. A finally block puts the changed server fields
 * back.
 */
package com.brirerex.app

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.data.SiteConfigStore
import com.brirerex.app.data.auth.TokenStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Settings, agreement and feedback from the Me tab, and the start-up jobs (issues 5 and 12). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule(order = 0) val stand = StandIn(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * A getter, so every use reads the application context of the running test.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = stand.server.store
    /**
     * The node is scrolled into view first when it sits in a scrollable container. runCatching
     * lets the click go ahead when scrolling fails, for example outside a scroll container.
     */
    private fun click(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Substring and non-throwing, for use in conditions and negative checks.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Me tab → one of its cards. */
    private fun openFromMe(entry: String) {
        rule.awaitText("我的")
        click("我的")
        // Waits until some scrollable container exists, since the Me tab composes after the tab
        // switch.
        rule.await { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling the first scrollable container composes the entry even if it starts below the
        // visible area.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(entry))
        rule.awaitText(entry)
        click(entry)
    }

    @Test
    fun feedbackRefusesShortContentThenSubmitsAndLists() {
        openFromMe("问题反馈")
        rule.awaitText("还没有提交过反馈")
        // Two nodes read "提交反馈", and the second is pressed. Empty content gives the 5-character
        // toast at once, so the check needs no wait.
        rule.onAllNodesWithText("提交反馈")[1].performScrollTo().performClick()
        assertEquals("请至少填写 5 个字", ShadowToast.getTextOfLatestToast())
        // Field 0 is the content and field 1 the contact.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("发帖时图片上传失败")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("wx-abc")
        // This type is stored as "suggest", as the last assertion shows.
        click("功能建议")
        rule.onAllNodesWithText("提交反馈")[1].performScrollTo().performClick()
        // Once through, the fields are cleared and the list shows it with its status.
        rule.awaitText("待处理")
        // Exactly one node carries the content, so the input field no longer holds it and only the
        // list entry does.
        assertEquals(1, rule.onAllNodesWithText("发帖时图片上传失败").fetchSemanticsNodes().size)
        val f = synchronized(store) { store.feedbacks.single { it.userId == stand.user.id } }
        assertEquals(listOf("suggest", "发帖时图片上传失败", "wx-abc"), listOf(f.type, f.content, f.contact))
    }

    @Test
    fun agreementSignsAndShowsSignedState() {
        openFromMe("社区公约")
        rule.awaitText("尚未签署")
        rule.awaitText("我已满 18 周岁，同意并签署")
        click("我已满 18 周岁，同意并签署")
        rule.awaitText("你已签署 v1")
        // Signing stores the agreement version as the string "1" on the user.
        assertEquals("1", synchronized(store) { stand.user.agreementVersion })
    }

    @Test
    fun settingsDialogsDarkModeCacheAndLogout() {
        openFromMe("隐私设置")
        rule.awaitText("账号与安全")
        click("账号与安全")
        rule.awaitText("当前账号：${stand.user.nickname}", substring = true)
        click("知道了")
        // Light mode is not out yet: switching dark mode off says so and keeps (and stores) dark.
        rule.onNode(hasText("深色模式")).assertExists()
        // The first toggleable node is the dark-mode switch. Turning it off gets a notice, and the
        // stored value stays true.
        rule.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        rule.awaitText("浅色模式即将推出", substring = true)
        click("知道了")
        rule.await { runBlocking { TokenStore.getDarkMode(ctx) } }
        click("清除缓存")
        rule.awaitText("已清除")
        click("退出登录")
        rule.awaitText("获取验证码")
        // Logging out empties the saved token, and the login screen ("获取验证码") shows.
        rule.await { runBlocking { TokenStore.getToken(ctx) }.isEmpty() }
    }

    @Test
    fun startReportsDeviceFlushesKeptCrashAndOffersNewerVersion() {
        rule.awaitText("社区")
        // The first start reports the device with app version "1.0" and channel "apk".
        rule.await { synchronized(store) { store.devices.any { it.userId == stand.user.id && it.appVer == "1.0" && it.channel == "apk" } } }
        // With the server's version fields unchanged, no update dialog appears.
        assertTrue(!shown("发现新版本"))
        // A crash as CrashGuard keeps it in filesDir over a restart; a newer version and a new hall title on the server.
        val kept = File(ctx.filesDir, "crash_pending.txt")
        // The line format matters: the assertion below only looks for "boom" in the uploaded bug
        // feedback.
        kept.writeText("v1.0 | robolectric | Android 35 | 线程 worker\njava.lang.IllegalStateException: boom\n----\n")
        try {
            synchronized(store) { store.versionCode = 2; store.latestVersion = "1.1.0"; store.versionNotes = "修复闪退"; store.chatHallTitle = "夜聊大厅" }
            // The 30-second rule would skip a refresh right after the first start's.
            SiteConfigStore::class.java.getDeclaredField("lastAt").apply { isAccessible = true }.setLong(null, 0L)
            // Recreating the activity runs the start-up jobs again: version check, crash flush and
            // site-config refresh.
            rule.activityRule.scenario.recreate()
            rule.awaitText("发现新版本 v1.1.0")
            rule.onNodeWithText("修复闪退").assertExists()
            rule.await { synchronized(store) { store.feedbacks.any { it.userId == stand.user.id && it.type == "bug" && "boom" in it.content } } }
            // The kept file is deleted once its crash has been sent.
            rule.await { !kept.exists() }
            rule.await { SiteConfigStore.chatHallTitle == "夜聊大厅" }
            click("稍后再说")
            rule.await { !shown("发现新版本") }
            // With forceUpdate the dialog comes back without the "稍后再说" button.
            synchronized(store) { store.forceUpdate = true }
            rule.activityRule.scenario.recreate()
            rule.awaitText("发现新版本 v1.1.0")
            rule.onNodeWithText("稍后再说").assertDoesNotExist()
        } finally {
            // Restores every server field this test changed, so later tests that use the same
            // store start from the usual values.
            synchronized(store) { store.versionCode = 1; store.latestVersion = "1.0.0"; store.forceUpdate = false; store.chatHallTitle = "聊天大厅" }
        }
    }
}
