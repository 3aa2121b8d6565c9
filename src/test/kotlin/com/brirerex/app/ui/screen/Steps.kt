package com.brirerex.app.ui.screen

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
