package com.brirerex.app.ui.screen

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.brirerex.app.MainActivity
import com.brirerex.app.StandIn
import com.brirerex.app.await
import com.brirerex.app.awaitText
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.PostRec
import stubs.User

/** A post in the stand-in, as the author's publish would leave it. */
fun StandIn.post(
    author: User, content: String, kind: String = "short", title: String = "", category: String = "",
    images: List<String> = emptyList(), voiceUrl: String = "", duration: Int = 0,
): PostRec = synchronized(server.store) {
    server.store.publish(author, content, "public", images, kind, title, category, voiceUrl, duration)
}

fun StandIn.postRec(id: Int): PostRec? = synchronized(server.store) { server.store.posts[id] }

/** Restarts the app (fresh tab screens and session probe) and shows the feed's 最新 tab, newest first. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.restartOnNewest() {
    activityRule.scenario.recreate()
    awaitText("逛社区")
    onNodeWithText("最新").performClick()
}

/** Waits until the feed's newest post (index 0, scrolled to) shows text. */
fun AndroidComposeTestRule<*, *>.awaitTopPost(text: String) = await {
    runCatching { onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(0) }
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/** Lets a shown snackbar time out (its delay runs on the compose clock). */
fun AndroidComposeTestRule<*, *>.passSnackbar() {
    mainClock.advanceTimeBy(5_000)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
}
