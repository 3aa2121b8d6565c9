package com.brirerex.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (README): the stand-in server, MainActivity in Robolectric, what the first
 * screen shows printed, and target/screenshot.png. Log in with -Dstart.loggedIn=true.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val loggedIn = System.getProperty("start.loggedIn") == "true"
    @get:Rule(order = 0) val stand = StandIn(loggedIn)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun start() {
        rule.awaitText(if (loggedIn) "社区" else "获取验证码")
        println("stand-in: ${stand.server.baseUrl}\nfirst screen: " + rule.screenTexts().joinToString(" | "))
        rule.screenshot("target/screenshot.png")
    }
}
