/*
 * Drives MainActivity under Robolectric against the StubServer that the StandIn rule provides, and
 * checks each user action both on screen and in the server's store. StandIn runs first (order 0),
 * so a user and a saved token exist before the compose rule (order 1) launches the app. Every
 * store read or write is wrapped in synchronized(store), because the app's network calls reach the
 * server from other threads. Results the app only learns by polling are waited for with
 * awaitPolled, which moves the main looper's clock; direct answers use await or awaitText, which
 * only idle the looper. The second class builds the activity itself so that it can send it to the
 * background and bring it back through a notification.
 */
package com.brirerex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brirerex.app.data.AppBus
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Chat, the messages tab and its badge, notifications, rooms and the companion, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @get:Rule(order = 0) val stand = StandIn()
    // Effects on the main looper, as in the app (the rule's default runs them on whichever thread resumes them).
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val store get() = stand.server.store
    /**
     * A getter because stand.user is lateinit and is only assigned in StandIn.before(), which runs
     * after this class is constructed.
     */
    private val me get() = stand.user
    private val notifications get() =
        shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))

    /**
     * Waiting for "社区" first makes sure the logged-in home and its bottom bar are composed.
     * onFirst picks the first clickable node with the text if several match.
     */
    private fun messagesTab() {
        rule.awaitText("社区")
        rule.onAllNodes(hasText("消息") and hasClickAction()).onFirst().performClick()
    }

    /**
     * field indexes the editable nodes in semantics order. The room form fills 0 and then 1, and
     * send always types into 0.
     */
    private fun type(text: String, field: Int = 0) = rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    /** Polling waits on the main looper's clock, so a wait for a polled result moves that clock on. */
    private fun awaitPolled(cond: () -> Boolean) = rule.await(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); cond() }

    /**
     * This assumes the chat input is the first editable field on the screen.
     */
    private fun send(text: String) {
        type(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun twoUsersExchangeMessagesTheBadgeCountsThemAndOverQuotaOpensPaywall() {
        // A second account that never logs in. It acts only through direct store calls.
        val peer = stand.newUser("小北")
        messagesTab()
        // The messages are written straight into the store, so the app can only find them through
        // its poll.
        synchronized(store) { repeat(3) { store.sendPm(peer, me.id, "你好$it") } }
        // The bottom bar's unread badge, from the poll; the conversation list loads again on its tab.
        awaitPolled { rule.onAllNodesWithText("3", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Leaving the 会话 sub-tab and coming back to it is what makes the list load again, as
        // described above.
        rule.onNodeWithText("点赞").performClick()
        rule.onNodeWithText("会话").performClick()
        rule.awaitText("你好2")
        rule.onNodeWithText("小北").performClick()
        rule.awaitText("你好0")
        // Substring match, because the text is only part of a longer line.
        rule.awaitText("缘分契合", substring = true)
        // Opening the chat marks all three messages read, so unread(me) goes from 3 to 0.
        assertEquals(0, synchronized(store) { store.unread(me) })

        // The icebreaker panel: a phrase goes into the input.
        rule.onNodeWithText("帮我开口 ›").performClick()
        rule.awaitText("用这句")
        rule.onAllNodesWithText("用这句").onFirst().performClick()
        rule.onNodeWithContentDescription("发送").performClick()
        // Three messages from the peer plus the one sent makes 4. Waiting on the store, not the
        // screen, shows the send reached the server.
        rule.await { synchronized(store) { store.conv(me.id, peer.id, false)!!.msgs.size } == 4 }
        // The chosen phrase is not known to the test, so it is read back from the store and then
        // looked for on screen.
        val sent = synchronized(store) { store.conv(me.id, peer.id, false)!!.msgs.last() }
        assertEquals(me.id, sent.senderId)
        rule.awaitText(sent.content)
        // The peer's side: its conversation holds the line, unread for it.
        assertEquals(1, synchronized(store) { store.unread(peer) })

        // Over the reply quota the stand-in answers need_pay: nothing is stored and the paywall is asked for.
        synchronized(store) { store.replyLimit = 1 }
        // The tick is read before sending, and only an increase is asserted. Its earlier value
        // does not matter.
        val payTick = AppBus.needPayTick
        send("再来一条")
        rule.await { AppBus.needPayTick > payTick }
        // The rejected line must not reach the conversation.
        assertFalse(synchronized(store) { store.conv(me.id, peer.id, false)!!.msgs.any { it.content == "再来一条" } })
    }

    @Test
    fun maskedPairRevealsWhenBothAsk() {
        val peer = stand.newUser("蒙面人")
        // Mutual likes are written into the store. The test then expects a conversation with the
        // peer to be listed and reached by its conv lookup.
        synchronized(store) { store.react(me, peer.id, "like"); store.react(peer, me.id, "like") }
        messagesTab()
        rule.awaitText("蒙面人")
        rule.onNodeWithText("蒙面人").performClick()
        rule.awaitText("蒙脸闪聊中")
        // The peer asks first through the store. Tapping the banner is the user's own ask, and
        // both asks together give the revealed text.
        synchronized(store) { store.askReveal(peer, store.conv(me.id, peer.id, false)!!) }
        rule.onNodeWithText("蒙脸闪聊中").performClick()
        rule.awaitText("已揭面 · 你们可以看见彼此了")
    }

    @Test
    fun roomIsCreatedJoinedMessagedAndItsIntroEdited() {
        messagesTab()
        rule.awaitText("聊天大厅")
        rule.onNodeWithText("聊天大厅").performClick()
        rule.onNodeWithContentDescription("创建公共聊天室").performClick()
        type("夜聊组")
        type("晚上聊天", 1)
        rule.onNodeWithText("提交").performClick()
        rule.await { synchronized(store) { store.rooms.values.any { it.name == "夜聊组" } } }
        val room = synchronized(store) { store.rooms.values.single { it.name == "夜聊组" } }
        // A newly created room is stored with status "pending" until the server approves it.
        assertEquals("pending", room.status)
        rule.awaitText("审核中")

        // Under review it can't be entered.
        rule.onNodeWithText("夜聊组").performClick()
        // A pending room only produces a toast. The screen stays where it is.
        rule.await { ShadowToast.getTextOfLatestToast() == "讨论组审核中，暂不能加入" }

        // After approval the same tap enters the room, and the assertion below expects the user to
        // have joined its members.
        stand.server.approveRoom(room.id)
        rule.onNodeWithText("夜聊组").performClick()
        rule.awaitText("编辑介绍")
        assertTrue(me.id in room.members)
        send("大家好")
        rule.awaitText("大家好")
        // Exactly one message: the one sent, with nothing duplicated.
        assertEquals(listOf("大家好"), synchronized(store) { room.msgs.map { it.content } })

        // Another member's line arrives by polling.
        val other = stand.newUser("路人")
        // The other user is added to members before posting, inside one lock so the app's poll
        // sees both changes together.
        synchronized(store) { room.members += other.id; store.roomMessage(other, room, "欢迎") }
        awaitPolled { rule.onAllNodesWithText("欢迎").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("编辑介绍").performClick()
        // The intro dialog's first editable field is replaced, not appended to.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("新的介绍")
        rule.onNodeWithText("保存").performClick()
        rule.awaitText("介绍已更新")
        assertEquals("新的介绍", room.intro)
    }

    @Test
    fun companionAnswersAndClears() {
        messagesTab()
        rule.awaitText("屿 · 情感陪伴")
        rule.onNodeWithText("屿 · 情感陪伴").performClick()
        rule.awaitText("今天想聊点什么？")
        send("今天有点累")
        rule.awaitText("我听到你说「今天有点累」。愿意多讲一点吗？")
        // Two records: the user's line and the companion's reply.
        assertEquals(2, synchronized(store) { store.companion.count { it.userId == me.id } })

        rule.onNodeWithText("清空").performClick()
        // The second "清空" node is pressed to confirm. The first one only opened the prompt.
        rule.onAllNodesWithText("清空")[1].performClick()
        rule.awaitText("今天想聊点什么？")
        // Clearing removes the records on the server as well as on screen.
        assertEquals(0, synchronized(store) { store.companion.count { it.userId == me.id } })
    }
}

/** The notification while the app is in the background: the activity is driven by its controller to stop and come back. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MessageNotificationTest {
    @get:Rule(order = 0) val stand = StandIn()
    /**
     * An empty rule launches no activity. The test builds the activity itself so it can pause,
     * stop and restart it.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule(Dispatchers.Main)

    private val notifications get() =
        shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))

    @Test
    fun backgroundMessagePostsNotificationWhoseTapOpensTheChat() {
        // Without this permission the app would have no notification to post.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val peer = stand.newUser("夜猫")
        rule.awaitText("社区")
        // Pause and then stop puts the app in the background before the message arrives.
        app.pause().stop()
        synchronized(stand.server.store) { stand.server.store.sendPm(peer, stand.user.id, "睡了吗") }
        // The poll runs on the main looper's clock, so each loop moves that clock 500 ms forward.
        rule.await(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); notifications.allNotifications.isNotEmpty() }
        // single() also asserts that exactly one notification was posted.
        val n = notifications.allNotifications.single()
        // "android.title" and "android.text" are the keys of Notification.EXTRA_TITLE and
        // EXTRA_TEXT.
        assertEquals("夜猫", n.extras.getString("android.title"))
        assertEquals("睡了吗", n.extras.getString("android.text"))

        // The intent saved in the notification's PendingIntent is delivered as a new intent, then
        // the activity is brought back to resumed.
        app.newIntent(shadowOf(n.contentIntent).savedIntent).restart().start().resume()
        rule.awaitText("睡了吗")
        rule.onNodeWithText("夜猫").assertExists()
        // Opening the chat from the notification is expected to cancel it.
        rule.await { notifications.allNotifications.isEmpty() }
        // The rule does not own this activity, so the test destroys it.
        app.pause().stop().destroy()
    }
}
