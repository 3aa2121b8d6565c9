/*
 * Runs the Me tab's certification centre and attribute quiz through MainActivity under Robolectric
 * with native graphics, so the picked PNG can be decoded. Each test enters through openMe, which
 * waits for the first tab, declines the notification permission and switches to Me. Outcomes are
 * checked both on screen and on the user record held by stand.
 */
package com.brirerex.app.me

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.ExperimentalTestApi
import com.brirerex.app.MainActivity
import kotlinx.coroutines.Dispatchers
import com.brirerex.app.StandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Certifications (showVerify) and the attribute quiz (showQuiz). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerifyQuizTest {
    /**
     * Order 0 makes stand the outer rule, so it is set up before the compose rule launches
     * MainActivity and torn down after it.
     */
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    private val u get() = stand.user

    @Test
    fun certificationsSubmitAndRealPersonSendsAPhoto() {
        // With realname approved up front, the centre opens at one of three done ('1/3') and shows
        // an '已认证' badge.
        stand.server.approveCert(u.id, "realname")
        rule.openMe(stand)
        rule.onNodeWithText("认证中心").performClick()
        rule.seeText("1/3")
        rule.seeText("已认证")

        // The first '去认证' files the realperson request: after confirming and answering the picker
        // with a PNG, that request must hold exactly one image whose path contains '/uploads/'.
        rule.onAllNodesWithText("去认证")[0].performClick()
        rule.onNodeWithText("确认").performClick()
        rule.answerPicker(rule.pngUri())
        rule.see { u.certRequests["realperson"]?.images?.singleOrNull()?.contains("/uploads/") == true }
        rule.awaitToast("认证已生效")

        // With realname approved, the second '去认证' files the combined 'realperson_realname'
        // request; only its presence in the store is checked.
        rule.onAllNodesWithText("去认证")[1].performClick()
        rule.onNodeWithText("确认").performClick()
        rule.see { u.certRequests["realperson_realname"] != null }
    }

    @Test
    fun quizNeedsEveryAnswerThenShowsRadarAndLaterTheEarlierResult() {
        // total comes from the server's question bank, so the expected texts follow it; with 10
        // questions, submitting none answered toasts '还有 10 题没答'.
        val total = stand.server.store.quiz.size
        rule.openMe(stand)
        rule.onNodeWithText("属性自测").performClick()
        rule.seeText("选出最接近你的一档，没有对错")
        rule.onNodeWithText("提交").performClick()
        rule.awaitToast("还有 $total 题没答")

        // onNodeWithText needs exactly one match, so only one question's '比较同意' can be on screen
        // at each click; total clicks give 'total / total'.
        repeat(total) { rule.onNodeWithText("比较同意").performClick() }
        rule.seeText("已答 $total / $total")
        rule.onNodeWithText("提交").performClick()
        rule.seeText("五维属性雷达")
        rule.see { u.quizAt > 0 && u.quizAnswered == total }
        rule.onNodeWithText("完成").performClick()

        // A second attempt on the same day gets the once-a-day notice instead of the questions.
        rule.onNodeWithText("属性自测").performClick()
        rule.seeText("今天已经测过了，明天可以再测一次")
    }
}
