package com.brirerex.app.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.StandIn
import com.brirerex.app.data.model.V1Circle
import com.brirerex.app.data.model.V1Radar
import com.brirerex.app.data.model.radarWord
import com.brirerex.app.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.User

/** A user's profile (from discover) and the match page (swipe, like back, pairs). */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @get:Rule(order = 0) val stand = StandIn()
    /**
     * Its StandardTestDispatcher only advances when it is stepped, so these tests wait with step
     * and stepText rather than plain awaits.
     */
    @get:Rule(order = 1) val rule = mainThreadRule()

    private val store get() = stand.server.store

    private fun openDiscover() {
        rule.stepText("社区")
        rule.onNodeWithText("发现").performClick()
        rule.stepText("同城")
    }

    /** Same made-up city and a shared tag: ranks first among the match candidates. */
    private fun closeTo(u: User) = synchronized(store) {
        // The city is built from the stand user's id, so id 7 gives 城7. Both users get it, and
        // each circle is replaced by one holding only the tag 徒步, with its other fields at
        // V1Circle's defaults.
        val city = "城${stand.user.id}"
        listOf(u, stand.user).forEach { it.city = city; it.attrs = it.attrs.copy(circle = V1Circle(interestTags = listOf("徒步"))) }
    }

    @Test
    fun profileShowsAttributesPostsAndFollowsBack() {
        val peer = stand.newUser()
        synchronized(store) {
            peer.attrs = peer.attrs.copy(
                radar = V1Radar(dom = 80), circle = V1Circle(experience = "三年"), voiceSignature = "${stand.server.baseUrl}/uploads/v.m4a",
            )
            // The arguments follow publish's order: public visibility, no images, kind short, then
            // an empty title, category and voice URL, and a duration of zero.
            store.publish(peer, "周末去爬山", "public", emptyList(), "short", "", "", "", 0)
        }
        openDiscover()
        rule.onAllNodesWithText("新人")[1].performClick()
        rule.stepText(peer.nickname)
        rule.onAllNodesWithText(peer.nickname)[0].performClick()
        rule.stepText(radarWord("dom"))
        // Opening the profile must leave a visit from the stand user to the peer in the store.
        rule.step { synchronized(store) { store.visits.any { it.viewerId == stand.user.id && it.ownerId == peer.id } } }
        rule.onNodeWithText("经验·三年").assertExists()
        rule.onAllNodesWithText("关注")[0].performClick()
        rule.stepText("已关注")
        assertTrue(synchronized(store) { store.follows(stand.user.id, peer.id) })
        rule.onNodeWithText("已关注").performClick()
        rule.step { !synchronized(store) { store.follows(stand.user.id, peer.id) } }
        rule.step { rule.onAllNodesWithText("关注").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("⬇ 复制语音链接").tap()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals(peer.attrs.voiceSignature, clip!!.primaryClip?.getItemAt(0)?.text)
        // Play the voice to its end, then again: the finished player is released
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(peer.attrs.voiceSignature), ShadowMediaPlayer.MediaInfo(3000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        rule.onNodeWithText("▶ 播放").tap()
        rule.stepText("■ 停止")
        // single() also checks that the first tap created exactly one player. Completing that
        // player turns the button back to ▶ 播放.
        players.single().invokeCompletionListener()
        rule.stepText("▶ 播放")
        rule.onNodeWithText("▶ 播放").tap()
        rule.step { players.size == 2 }
        // The second tap made a new player, and the first one is in END, the state after release.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        rule.step {
            // Each time the post is not shown yet, this swipes the scrollable up and advances the
            // clock one second, until step's timeout.
            rule.onAllNodesWithText("周末去爬山").fetchSemanticsNodes().isNotEmpty()
                .also { if (!it) { rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }; rule.mainClock.advanceTimeBy(1000) } }
        }
    }

    @Test
    fun likeBackMakesAPairOpensChatAndListsIt() {
        val peer = stand.newUser()
        closeTo(peer)
        // The peer already likes the stand user, so the like given below is mutual and forms a
        // pair.
        synchronized(store) { store.react(peer, stand.user.id, "like") }
        openDiscover()
        rule.onNodeWithText("缘分").performClick()
        rule.stepText("喜欢")
        rule.step { rule.screenTexts().indexOf(peer.nickname) >= 0 }
        rule.onNodeWithText("喜欢").performClick()
        rule.step { ShadowToast.getTextOfLatestToast() == "配对成功" }
        // store.pairs must hold exactly one pairing, and its first element must be the peer.
        assertEquals(peer.id, synchronized(store) { store.pairs(stand.user).single().first.id })
        // the chat is on top now; back to the match page and its pairs list
        rule.onNodeWithContentDescription("返回").performClick()
        rule.stepText("配对")
        rule.onNodeWithText("配对").performClick()
        rule.stepText(peer.nickname)
    }

    @Test
    fun swipeLeftPasses() {
        val peer = stand.newUser()
        closeTo(peer)
        openDiscover()
        rule.onNodeWithText("缘分").performClick()
        rule.stepText(peer.nickname)
        // drag left in steps, letting each step's animation finish, then let go past the threshold
        rule.onNodeWithText(peer.nickname).performTouchInput { down(center) }
        // Twelve moves of 50 pixels drag the card 600 pixels left, with 500 ms of animation time
        // after each move.
        repeat(12) {
            rule.onNodeWithText(peer.nickname).performTouchInput { moveBy(Offset(-50f, 0f)) }
            rule.mainClock.advanceTimeBy(500)
        }
        rule.onNodeWithText(peer.nickname).performTouchInput { up() }
        // Reactions are keyed by (reactor, target), so this reads the stand user's reaction on the
        // peer, which must be pass.
        rule.step { synchronized(store) { store.reacts[stand.user.id to peer.id]?.action } == "pass" }
    }
}
