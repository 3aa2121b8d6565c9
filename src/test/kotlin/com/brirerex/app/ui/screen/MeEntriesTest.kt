/*
 * Walks the Me screen's follow lists, visitors list and join-friend form. Follows and visits are
 * seeded directly in the server store under its lock before the UI is driven. openMe waits for the
 * community tab, switches to 我的, scrolls the entry into view and taps its first match. Each test
 * then checks the screen and, where an action writes, the store.
 */
package com.brirerex.app.ui.screen

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.brirerex.app.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import org.robolectric.shadows.ShadowToast
import stubs.Visit

/** The Me screen's follow list, visits and join-friend entries. */
@RunWith(RobolectricTestRunner::class)
class MeEntriesTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = mainThreadRule()

    private val store get() = stand.server.store

    private fun openMe(entry: String) {
        rule.stepText("社区")
        rule.onNodeWithText("我的").performClick()
        rule.stepText(entry)
        rule.swipeUpTo(entry)
        // The first of possibly several nodes with this label is tapped.
        rule.onAllNodesWithText(entry)[0].performClick()
    }

    @Test
    fun followListsFollowBackAndOpenUser() {
        val followed = stand.newUser()
        val fan = stand.newUser()
        // The user follows followed and fan follows the user, giving one following and one
        // follower.
        synchronized(store) { store.toggleFollow(stand.user, followed.id); store.toggleFollow(fan, stand.user.id) }
        openMe("粉丝")
        // The list opens on the following side, showing followed before the switch to 粉丝.
        rule.stepText("1 关注 · 1 粉丝")
        rule.stepText(followed.nickname)
        rule.onNodeWithText("粉丝").performClick()
        rule.stepText(fan.nickname)
        // Index 1 skips the first '关注' label to reach the fan's follow-back button.
        rule.onAllNodesWithText("关注")[1].performClick()
        rule.stepText("已关注")
        assertTrue(synchronized(store) { store.follows(stand.user.id, fan.id) })
        rule.onNodeWithText(fan.nickname).performClick()
        rule.stepText("私信")
    }

    @Test
    fun aLateFollowingListDoesNotReplaceTheFollowers() {
        val followed = stand.newUser()
        val fan = stand.newUser()
        synchronized(store) { store.toggleFollow(stand.user, followed.id); store.toggleFollow(fan, stand.user.id) }
        val held = CountDownLatch(1)
        // Each following-list request blocks on the latch, so the counts stay at '0 关注 · 0 粉丝' and
        // the followers tab loads first.
        stand.server.hold = { if (it.param("type") == "following") held.await() }
        openMe("粉丝")
        rule.stepText("0 关注 · 0 粉丝")
        rule.onNodeWithText("粉丝").performClick()
        rule.stepText(fan.nickname)
        // Releasing the held following response and waiting 1.5 s lets it arrive late; the
        // followers list must still show fan and not followed.
        held.countDown()
        val until = System.currentTimeMillis() + 1500
        rule.step { System.currentTimeMillis() > until }
        rule.onNodeWithText(fan.nickname).assertExists()
        rule.onNodeWithText(followed.nickname).assertDoesNotExist()
    }

    @Test
    fun visitsListOpensTheVisitor() {
        val visitor = stand.newUser()
        // A visit from visitor to the user, timed now, is added straight to the store.
        synchronized(store) { store.visits += Visit(visitor.id, stand.user.id, System.currentTimeMillis()) }
        openMe("访客")
        rule.stepText("谁看过我")
        rule.stepText(visitor.nickname)
        rule.onNodeWithText(visitor.nickname).performClick()
        rule.stepText("私信")
    }

    @Test
    fun joinFriendChecksAgreementAndIntroThenPublishes() {
        openMe("发布交友信息")
        rule.stepText("《社区公约》v1", substring = true)
        val publish = rule.onNodeWithText("发布并更新资料")
        // The form is swiped up and the Compose clock advanced by 3000 ms before the first publish
        // tap.
        rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        rule.mainClock.advanceTimeBy(3000)
        // Publishing before ticking the agreement is refused with a toast.
        publish.performClick()
        rule.step { ShadowToast.getTextOfLatestToast() == "请先阅读并签署《社区公约》" }
        // the tick box sits left of the agreement line
        val line = rule.onNodeWithText("我已阅读并签署", substring = true).fetchSemanticsNode().boundsInRoot
        // Takes the first clickable whose right edge is at or left of the line's left edge and
        // whose top lies within 4 px of the line's top; a line top of 200 accepts tops from 196 to
        // 204.
        val boxes = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }
        rule.onAllNodes(hasClickAction())[boxes.indexOfFirst { it.right <= line.left && it.top in line.top - 4..line.top + 4 }].tap()
        rule.stepText("✓")
        // The intro is the sixth text field, index 5, in the form's order.
        val intro = rule.onAllNodes(hasSetTextAction())[5]
        intro.performTextInput("太短")
        // '太短' is two characters, under the ten the toast asks for.
        publish.tap()
        rule.step { ShadowToast.getTextOfLatestToast() == "自我介绍至少 10 个字" }
        // performTextInput appends to the existing text, so the final intro joins both inputs, as
        // the store check below confirms.
        intro.performTextInput("，喜欢徒步和摄影，周末常去爬山")
        publish.tap()
        rule.step { ShadowToast.getTextOfLatestToast() == "资料已更新，动态已发布" }
        assertEquals("太短，喜欢徒步和摄影，周末常去爬山", synchronized(store) { stand.user.attrs.selfIntro })
        assertTrue(synchronized(store) { store.posts.values.any { it.authorId == stand.user.id && "周末常去爬山" in it.content } })
    }
}
