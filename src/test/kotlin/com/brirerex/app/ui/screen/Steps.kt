package com.brirerex.app.ui.screen

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.brirerex.app.MainActivity
import com.brirerex.app.screenTexts
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity whose coroutines (rememberCoroutineScope, LaunchedEffect) resume on the main thread, as in the
 * app: with the rule's default unconfined dispatcher they resume on OkHttp's threads, where Toast throws.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Steps the app's dispatcher and the main looper until cond holds. */
fun ComposeTestRule.step(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out; the screen shows: " + screenTexts().joinToString(" | ") }
        mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun ComposeTestRule.stepText(text: String, substring: Boolean = false) =
    step { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Swipes the screen's scrollable up until text is on screen. (performScrollTo waits for a scroll the
 * stepped dispatcher never runs.)
 */
fun ComposeTestRule.swipeUpTo(text: String, substring: Boolean = false) = step {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().any { it.boundsInRoot.bottom < onRoot().fetchSemanticsNode().boundsInRoot.bottom - 80 }
        .also { if (!it) { onAllNodes(hasScrollAction())[0].performTouchInput { swipeUp() }; mainClock.advanceTimeBy(1000) } }
}

/** Clicks through the node's click action, so a list still settling from a swipe can't swallow the touch. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
