/*
 * Covers the community feed end to end: card actions (follow, voice playback, share, copy, report,
 * hide, block), a tab change racing a slow first load, paging, deleting one's own posts, the
 * detail screen's comments and votes, member-only articles, the favourites list, and publishing
 * with an image. Users and posts are created through stand before the screens load them.
 * restartOnNewest and awaitTopPost bring the wanted post to the top before it is tapped. Most
 * checks pair a wait on the screen with a wait on the server store, read under its lock, so both
 * the display and the recorded state are verified.
 */
package com.brirerex.app.ui.screen

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.brirerex.app.BuildConfig
import com.brirerex.app.MainActivity
import com.brirerex.app.StandIn
import com.brirerex.app.await
import com.brirerex.app.awaitText
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@OptIn(ExperimentalTestApi::class)
/** Issue 6: the feed tab, its cards, the post detail, publishing. */
@RunWith(RobolectricTestRunner::class)
class FeedPostTest {
    /**
     * Order 0 makes stand the outer rule, ready before MainActivity launches.
     */
    @get:Rule(order = 0) val stand = StandIn()
    // Coroutines resume on the main thread as on a device (the screens show toasts from them).
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val store get() = stand.server.store
    /**
     * Takes the next activity the app started, from the shadow's queue, so each call consumes one
     * intent; the share checks read the chooser this way.
     */
    private fun started(): Intent? = shadowOf(rule.activity).nextStartedActivity

    /** Whether a vote button's label (unmerged node) shows lit (bold), as while the post is a favourite. */
    private fun SemanticsNodeInteraction.lit(): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun feedCardsFollowPlayShareCopyReportHideAndBlock() {
        val other = stand.newUser()
        val first = stand.post(other, "feed older card")
        val voice = "${stand.server.baseUrl}/uploads/clip.m4a"
        // Registers a 3000 ms duration with no preparation delay for the voice URL, so the shadow
        // MediaPlayer can play it; the post's duration of 3 seconds matches.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), ShadowMediaPlayer.MediaInfo(3000, 0))
        val top = stand.post(other, "feed newest card", voiceUrl = voice, duration = 3)
        rule.restartOnNewest()
        rule.awaitTopPost("feed newest card")

        // Both posts are by other, so the first '+ 关注' follows that author; success is checked in
        // the store, then as '已关注'.
        rule.onAllNodesWithText("+ 关注")[0].performClick()
        rule.await { synchronized(store) { store.follows(stand.user.id, other.id) } }
        rule.awaitText("已关注")

        // ▶ turning into ⏸ shows that playback started.
        rule.onNodeWithText("▶").performClick()
        rule.awaitText("⏸")

        rule.onAllNodesWithText("⋯")[0].performClick()
        // Requiring a popup ancestor picks the menu's 分享 rather than any other node with that
        // text.
        rule.onNode(hasText("分享") and hasAnyAncestor(isPopup())).performClick()
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's text must
        // carry the post body.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("feed newest card"))

        rule.onAllNodesWithText("⋯")[0].performClick()
        rule.onNodeWithText("复制内容").performClick()
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("feed newest card", clip.primaryClip!!.getItemAt(0).text)

        rule.onAllNodesWithText("⋯")[0].performClick()
        rule.onNodeWithText("举报").performClick()
        // Reporting leaves the card in place, so the next '⋯'[0] still belongs to the newest card.
        rule.await { synchronized(store) { store.reports.any { it.userId == stand.user.id && it.targetId == top.id } } }

        rule.onAllNodesWithText("⋯")[0].performClick()
        rule.onNodeWithText("不感兴趣").performClick()
        // Hiding removes the newest card while the older one stays, so the last menu, on the older
        // card, blocks the same author.
        rule.await { rule.onAllNodesWithText("feed newest card").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("feed older card").assertExists()

        rule.onAllNodesWithText("⋯")[0].performClick()
        rule.onNodeWithText("拉黑此人").performClick()
        rule.await { synchronized(store) { store.blocked(stand.user.id, other.id) } }
        assertTrue(first.id > 0)
    }

    @Test
    fun aTabChosenWhileTheFeedLoadsGetsItsOwnPosts() {
        // Nobody follows this post's author, so it can appear only in the recommended tab.
        stand.post(stand.newUser(), "a post nobody follows")
        val held = CountDownLatch(1)
        // The hold hook blocks the recommended feed request on the latch, so the first load is
        // still pending when 关注 is tapped.
        stand.server.hold = { if (it.param("action") == "huiyu_app_feed" && it.param("tab") == "rec") held.await() }
        // Recreating the activity starts a fresh feed load, which now runs into the hold.
        rule.activityRule.scenario.recreate()
        rule.awaitText("逛社区")
        rule.onNodeWithText("关注").performClick()
        rule.awaitText("关注的人还没有发布内容")
        // Releasing the held response and then waiting 1.5 s lets it arrive late; the follow tab
        // must keep its empty notice and never show the recommended post.
        held.countDown()
        val until = System.currentTimeMillis() + 1500
        rule.await { System.currentTimeMillis() > until }
        rule.onNodeWithText("关注的人还没有发布内容").assertExists()
        rule.onNodeWithText("a post nobody follows").assertDoesNotExist()
    }

    @Test
    fun feedLoadsTheNextPageAsItScrolls() {
        val other = stand.newUser()
        (1..11).forEach { stand.post(other, "paged post $it") }
        rule.restartOnNewest()
        rule.awaitTopPost("paged post 11")
        // Ten posts a page: the first one written is on page 2, loaded when the list nears its end.
        rule.await { runCatching { rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("paged post 1")) }.isSuccess }
    }

    @Test
    fun ownPostOffersDeleteOthersDoNot() {
        val other = stand.newUser()
        stand.post(other, "someone else's card")
        val mine = stand.post(stand.user, "my own card")
        // mine2 is the newest post, so it tops the feed and is opened first.
        val mine2 = stand.post(stand.user, "my own detail post")
        rule.restartOnNewest()
        rule.awaitTopPost("my own detail post")

        // In the detail: the delete icon on one's own post, confirmed in a dialog.
        rule.onNodeWithText("my own detail post").performClick()
        rule.awaitText("暂无评论，来抢沙发吧~")
        rule.onNodeWithContentDescription("删除此文").performClick()
        rule.onNodeWithText("删除").performClick()
        // Deleting keeps the server record and sets its deleted flag, which postRec reads back.
        rule.await { stand.postRec(mine2.id)!!.deleted }
        rule.awaitText("已删除")
        rule.passSnackbar()
        // After the deletion the detail closes back to the feed.
        rule.awaitText("逛社区")

        // On a card: the menu offers 删除 on one's own post only.
        rule.awaitTopPost("my own card")
        rule.onAllNodesWithText("⋯")[0].performClick()
        // The first 删除 is the menu item; the second, tapped once the '删除这条动态？' dialog is showing,
        // confirms it.
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("删除这条动态？").assertExists()
        rule.onNodeWithText("删除").performClick()
        rule.await { stand.postRec(mine.id)!!.deleted }
        rule.await { rule.onAllNodesWithText("my own card").fetchSemanticsNodes().isEmpty() }
        rule.awaitTopPost("someone else's card")
        rule.onAllNodesWithText("⋯")[0].performClick()
        rule.awaitText("举报")
        // Another user's card menu lists 举报 but no 删除.
        assertTrue(rule.onAllNodesWithText("删除").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("举报").performClick()

        rule.onNodeWithText("someone else's card").performClick()
        rule.awaitText("暂无评论，来抢沙发吧~")
        // Another user's post detail has no delete icon either.
        assertTrue(rule.onAllNodesWithContentDescription("删除此文").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun detailCommentsLikesFavouritesFollowsSharesAndEmoji() {
        val other = stand.newUser()
        val p = stand.post(other, "detail post body")
        rule.restartOnNewest()
        rule.awaitTopPost("detail post body")
        rule.onNodeWithText("detail post body").performClick()
        rule.awaitText("暂无评论，来抢沙发吧~")
        // The comment box is the only node with a set-text action, so one interaction serves for
        // both input and replacement.
        val input = rule.onNode(hasSetTextAction())

        // Too short: a snackbar and no request.
        input.performTextInput("短评")
        rule.onNodeWithText("↑").performClick()
        rule.awaitText("评论至少 6 个字")
        rule.passSnackbar()
        // No comment was stored, so the length check ran in the app before any request was made.
        assertTrue(synchronized(store) { store.commentsOf(p).isEmpty() })

        rule.onNodeWithContentDescription("表情").performClick()
        rule.onNodeWithText("😀").performClick()
        // Replacing the text after the emoji tap sets the whole comment, so the expected content
        // does not depend on where the emoji was inserted.
        input.performTextReplacement("a comment long enough 😀")
        rule.onNodeWithText("↑").performClick()
        rule.await { synchronized(store) { store.commentsOf(p).any { it.content == "a comment long enough 😀" } } }
        rule.awaitText("评论成功")
        rule.passSnackbar()
        rule.awaitText("a comment long enough 😀")
        // The header count shows 1 once the comment is in.
        rule.awaitText("1 条评论")

        // Each count starts at 0 and must rise to 1 on screen, while the store gains the user in
        // both likes and favs.
        rule.onNodeWithText("喜欢 0").performClick()
        rule.awaitText("喜欢 1")
        rule.onNodeWithText("收藏 0").performClick()
        rule.await { synchronized(store) { stand.user.id in store.post(p.id).likes && stand.user.id in store.post(p.id).favs } }
        rule.awaitText("收藏 1")
        // lit reads the unmerged label, which is bold while the post is a favourite.
        assertTrue(rule.onNodeWithText("收藏 1", useUnmergedTree = true).lit())
        rule.onNodeWithText("+ 关注").performClick()
        rule.await { synchronized(store) { store.follows(stand.user.id, other.id) } }

        rule.onNodeWithContentDescription("分享").performClick()
        val text = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text must end with the web link built from BuildConfig.WEB_BASE_URL and the
        // post id; id 7 gives '<base>/post/7'.
        assertTrue(text, text.endsWith("${BuildConfig.WEB_BASE_URL}/post/${p.id}"))
    }

    @Test
    fun memberOnlyPostIsLockedForNonMemberAndLeadsToPlans() {
        val other = stand.newUser()
        // The body repeats a phrase 20 times; its trimmed form is looked up to prove the full text
        // is absent while locked, and a 20-character prefix later proves a member sees it.
        val body = "locked article body ".repeat(20)
        // A long post with a title and a category is found under the 知势 tab by its title.
        stand.post(other, body, kind = "long", title = "A locked article", category = "safety")
        rule.awaitText("知势")
        rule.onNodeWithText("知势").performClick()
        rule.awaitText("A locked article")
        rule.onNodeWithText("A locked article").performClick()
        rule.awaitText("★ 解锁全部")
        assertTrue(rule.onAllNodesWithText(body.trim()).fetchSemanticsNodes().isEmpty())
        // A non-member also gets no comment box.
        assertTrue(rule.onAllNodesWithText("写下你的评论…").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("★ 解锁全部").performClick()
        // The unlock tap logs a paywall_click funnel event with ctx 'post', and the unlock button
        // then leaves the screen.
        rule.await { stand.server.funnel.any { it.userId == stand.user.id && it.event == "paywall_click" && it.ctx == "post" } }
        rule.await { rule.onAllNodesWithText("★ 解锁全部").fetchSemanticsNodes().isEmpty() }

        // A member reads it in full.
        stand.setMember(stand.user.id)
        // Membership is set on the server first, then the activity is recreated so the screens
        // start over with it.
        rule.activityRule.scenario.recreate()
        rule.awaitText("知势")
        rule.onNodeWithText("知势").performClick()
        rule.awaitText("A locked article")
        rule.onNodeWithText("A locked article").performClick()
        // substring = true lets the 20-character prefix match the longer text node.
        rule.awaitText(body.trim().take(20), substring = true)
        assertTrue(rule.onAllNodesWithText("★ 解锁全部").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun favouritesListOpensItsPost() {
        val other = stand.newUser()
        val p = stand.post(other, "a post I keep")
        // The favourite is made directly in the store, so the list shows it without any UI step.
        synchronized(store) { store.toggleFav(stand.user, p.id) }
        rule.awaitText("我的")
        rule.onNodeWithText("我的").performClick()
        rule.awaitText("收藏")
        // The 收藏 entry on Me opens the favourites list, titled '我的收藏'.
        rule.onNodeWithText("收藏").performClick()
        rule.awaitText("我的收藏")
        rule.awaitText("a post I keep")
        rule.onNodeWithText("a post I keep").performClick()
        rule.awaitText("暂无评论，来抢沙发吧~")
        rule.onNodeWithText("a post I keep").assertExists()
        // The star shows off here; a tap drops the favourite and the star and count follow the server.
        rule.onNodeWithText("收藏 1").performClick()
        rule.awaitText("收藏 0")
        assertFalse(rule.onNodeWithText("收藏 0", useUnmergedTree = true).lit())
        assertTrue(synchronized(store) { store.post(p.id).favs.isEmpty() })
    }

    @Test
    fun publishTextWithImageShowsInFeed() {
        rule.awaitText("逛社区")
        rule.onNodeWithContentDescription("发动态").performClick()
        rule.awaitText("录一段语音")
        rule.onNode(hasSetTextAction()).performTextInput("my fresh short post")
        // The picker answers with one image file.
        val png = File(rule.activity.cacheDir, "pick.png")
        // A real 40x30 PNG is written so the app can read and upload the picked file.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithText("＋ 图片").performClick()
        // The '＋ 图片' tap must start a GET_CONTENT picker for a result; answering it with the
        // file's uri plays the user's pick.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // '✕' showing means the image was attached.
        rule.awaitText("✕")
        rule.onNodeWithText("发布").performClick()
        // The stored post must be by the user, of kind 'short', with this text and exactly one
        // image.
        rule.await { synchronized(store) { store.posts.values.any { it.authorId == stand.user.id && it.content == "my fresh short post" && it.kind == "short" && it.images.size == 1 } } }
        rule.awaitText("逛社区")
        // Switching to 最新 lets awaitTopPost find the new post at the top.
        rule.onNodeWithText("最新").performClick()
        rule.awaitTopPost("my fresh short post")
    }
}
