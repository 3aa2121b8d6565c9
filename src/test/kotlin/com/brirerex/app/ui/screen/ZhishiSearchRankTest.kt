/*
 * Robolectric tests cover the zhishi long-article tab, search and ranking, against the StandIn
 * server whose store they seed and check. They exercise the member-only editor and its
 * 300-character minimum, the non-member paywall, the category and sort filters, the search for
 * posts and users, and the ranking page. Two tests hold a server request on a latch, so an older
 * response arrives last, and then check that it does not overwrite the newer result. The compose
 * rule runs on Dispatchers.Main, so the tests wait with await and awaitText.
 */
package com.brirerex.app.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.brirerex.app.MainActivity
import com.brirerex.app.StandIn
import com.brirerex.app.await
import com.brirerex.app.awaitText
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
/** Issue 7: the long-article editor, the zhishi tab, search and ranking. */
@RunWith(RobolectricTestRunner::class)
class ZhishiSearchRankTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val store get() = stand.server.store

    private fun openZhishi() {
        rule.awaitText("知势")
        rule.onNodeWithText("知势").performClick()
        rule.awaitText("全部内容")
    }

    /** From the feed to the search screen; returns its query field. */
    private fun openSearch(): SemanticsNodeInteraction {
        rule.awaitText("逛社区")
        rule.onNodeWithText("🔍").performClick()
        rule.awaitText("输入关键词搜索帖子和用户")
        return rule.onNode(hasSetTextAction())
    }

    @Test
    fun memberWritesLongArticleThatZhishiLists() {
        // Membership is set before recreate so that the restarted activity loads a session that is
        // already a member.
        stand.setMember(stand.user.id)
        rule.activityRule.scenario.recreate()
        openZhishi()
        rule.onNodeWithContentDescription("写文章").performClick()
        rule.awaitText("选择分类")
        // The first text field is the title and the second is the body.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("My long article")
        rule.onNodeWithText("故事和人").performClick()
        val body = rule.onAllNodes(hasSetTextAction())[1]
        body.performTextInput("too short")
        rule.onNodeWithText("发布").performClick()
        // 292 is 300 minus the 8 letters of "too short", so the expected count leaves out its
        // space. Nothing is stored while the body is too short.
        rule.awaitText("学知势是长文，正文还差 292 字（至少 300 字）")
        assertTrue(synchronized(store) { store.posts.values.none { it.title == "My long article" } })

        // This appends 300 copies of 长 to the short text, which takes the body past the minimum.
        body.performTextInput("长".repeat(300))
        rule.onNodeWithText("发布").performClick()
        // The 故事和人 chip is expected to store category story with kind long.
        rule.await { synchronized(store) { store.posts.values.any { it.title == "My long article" && it.kind == "long" && it.category == "story" } } }
        rule.awaitText("文章已发布")
        // The publish snackbar times out before the list is checked.
        rule.passSnackbar()
        rule.awaitText("全部内容")
        rule.awaitText("My long article")
    }

    @Test
    fun nonMemberSeesTheGateAndReachesPlans() {
        openZhishi()
        rule.onNodeWithContentDescription("写文章").performClick()
        rule.awaitText("写长文 · 会员专属")
        // Opening the gate logs a paywall_view funnel event with ctx article for this user, and
        // the button click logs paywall_click.
        rule.await { stand.server.funnel.any { it.userId == stand.user.id && it.event == "paywall_view" && it.ctx == "article" } }
        rule.onNodeWithText("★ 解锁全部").performClick()
        rule.await { stand.server.funnel.any { it.userId == stand.user.id && it.event == "paywall_click" && it.ctx == "article" } }
        rule.await { rule.onAllNodesWithText("写长文 · 会员专属").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun zhishiFiltersByCategoryAndSortAndOpensPosts() {
        val other = stand.newUser()
        val safety = stand.post(other, "safety body", kind = "long", title = "Zhishi safety piece", category = "safety")
        stand.post(other, "wiki body", kind = "long", title = "Zhishi wiki piece", category = "wiki")
        // The safety piece gets one like, and the wiki piece is posted later, so the two sorts put
        // them in opposite orders.
        synchronized(store) { store.toggleLike(other, safety.id) }
        // This is the top edge of a title's node, so a smaller value means higher on the screen.
        fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top
        openZhishi()
        // 推荐 puts the liked piece first, 最新 the newer one.
        rule.awaitText("Zhishi wiki piece")
        assertTrue(top("Zhishi safety piece") < top("Zhishi wiki piece"))
        rule.onNodeWithText("最新").performClick()
        rule.await { top("Zhishi wiki piece") < top("Zhishi safety piece") }
        // Index 0 picks the first 圈子百科 node. The filter keeps the wiki piece and drops the safety
        // one.
        rule.onAllNodesWithText("圈子百科")[0].performClick()
        rule.await { rule.onAllNodesWithText("Zhishi safety piece").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Zhishi wiki piece").assertExists()
        // The selected chip again clears the filter.
        rule.onAllNodesWithText("圈子百科")[0].performClick()
        rule.awaitText("全部内容")
        rule.awaitText("Zhishi safety piece")
        rule.onNodeWithText("Zhishi safety piece").performClick()
        // A non-member who opens a long piece reaches the unlock prompt.
        rule.awaitText("★ 解锁全部")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.awaitText("全部内容")
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.awaitText("输入关键词搜索帖子和用户")
    }

    @Test
    fun aCategoryChosenWhileZhishiLoadsGetsItsOwnPosts() {
        val other = stand.newUser()
        stand.post(other, "safety body", kind = "long", title = "Late safety piece", category = "safety")
        stand.post(other, "wiki body", kind = "long", title = "Late wiki piece", category = "wiki")
        val held = CountDownLatch(1)
        // Each feed request without a category, which is the unfiltered first load, is blocked
        // until the latch opens.
        stand.server.hold = { if (it.path.endsWith("/v1/feed") && it.str("category").isEmpty()) held.await() }
        openZhishi()
        rule.onAllNodesWithText("圈子百科")[0].performClick()
        rule.awaitText("Late wiki piece")
        // The held load is released after the filtered list has shown. The test then waits 1.5 s
        // of wall time so the late answer can arrive, and that answer must not replace the wiki
        // list.
        held.countDown()
        val until = System.currentTimeMillis() + 1500
        rule.await { System.currentTimeMillis() > until }
        rule.onNodeWithText("Late safety piece").assertDoesNotExist()
    }

    @Test
    fun searchFindsPostsAndUsersAndOpensThem() {
        // The nickname contains the search term, so one query matches both the post and the user.
        val other = stand.newUser("zebra42user")
        stand.post(other, "a zebra42 sighting")
        val field = openSearch()
        field.performTextInput("zebra42")
        rule.awaitText("a zebra42 sighting")
        rule.awaitText("zebra42user")
        // Emptying the query brings back the hint text.
        field.performTextClearance()
        rule.awaitText("输入关键词搜索帖子和用户")
        field.performTextInput("nothing-like-this")
        rule.awaitText("未找到「nothing-like-this」相关内容")
        field.performTextClearance()
        field.performTextInput("zebra42")
        rule.awaitText("a zebra42 sighting")
        rule.onNodeWithText("a zebra42 sighting").performClick()
        rule.awaitText("暂无评论，来抢沙发吧~")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // Back from the post, the search screen shows its hint again, so the query is typed once
        // more.
        rule.awaitText("输入关键词搜索帖子和用户")
        rule.onNode(hasSetTextAction()).performTextInput("zebra42")
        rule.awaitText("zebra42user")
        // The user row comes after the post card, which names the same author.
        rule.onAllNodesWithText("zebra42user").onLast().performClick()
        // The test passes once the search screen is gone and the user's nickname shows, which
        // means the profile opened.
        rule.await { rule.onAllNodesWithText("输入关键词搜索帖子和用户").fetchSemanticsNodes().isEmpty() && rule.onAllNodesWithText("zebra42user").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anOlderSearchAnsweringLastDoesNotReplaceTheNewerResults() {
        val other = stand.newUser()
        stand.post(other, "a quagga sighting")
        stand.post(other, "a quagga77 sighting")
        val held = CountDownLatch(1)
        // Only the exact query quagga is held. Typing 77 then sends quagga77, which answers first.
        stand.server.hold = { if (it.param("q") == "quagga") held.await() }
        val field = openSearch()
        field.performTextInput("quagga")
        field.performTextInput("77")
        rule.awaitText("a quagga77 sighting")
        // After release, the quagga answer arrives last and must leave the quagga77 results in
        // place.
        held.countDown()
        val until = System.currentTimeMillis() + 1500
        rule.await { System.currentTimeMillis() > until }
        rule.onNodeWithText("a quagga sighting").assertDoesNotExist()
    }

    @Test
    fun rankingShowsOwnRankByOrderAndRangeAndOpensUser() {
        val nick = stand.user.nickname
        rule.awaitText("逛社区")
        rule.onNodeWithText("🏆").performClick()
        rule.awaitText("学习排行")
        rule.awaitText("我的排名")
        // This switches the order to login count and the range to the week.
        rule.onNodeWithText("登录数").performClick()
        rule.onNodeWithText("周榜").performClick()
        // The test retries scrolling the list to the stand user's nickname until that row exists.
        rule.await { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(nick)) }.isSuccess }
        rule.onNodeWithText(nick).performClick()
        rule.await { rule.onAllNodesWithText("学习排行").fetchSemanticsNodes().isEmpty() }
    }
}
