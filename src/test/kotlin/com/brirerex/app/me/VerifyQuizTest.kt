package com.brirerex.app.me

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brirerex.app.MainActivity
import com.brirerex.app.StandIn
import com.brirerex.app.await
import com.brirerex.app.awaitText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Certifications (showVerify) and the attribute quiz (showQuiz). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerifyQuizTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val u get() = stand.user

    @Test
    fun certificationsSubmitAndRealPersonSendsAPhoto() {
        stand.server.approveCert(u.id, "realname")
        rule.openMe(stand)
        rule.onNodeWithText("认证中心").performClick()
        rule.awaitText("1/3")
        rule.onNodeWithText("已认证").assertExists()

        rule.onAllNodesWithText("去认证")[1].performClick()
        rule.onNodeWithText("确认").performClick()
        rule.answerPicker(rule.pngUri())
        rule.await { u.certRequests["realperson"]?.images?.singleOrNull()?.contains("/uploads/") == true }
        rule.awaitToast("认证已生效")

        rule.onAllNodesWithText("去认证")[1].performClick()
        rule.onNodeWithText("确认").performClick()
        rule.await { u.certRequests["realperson_realname"] != null }
    }

    @Test
    fun quizNeedsEveryAnswerThenShowsRadarAndLaterTheEarlierResult() {
        val total = stand.server.store.quiz.size
        rule.openMe(stand)
        rule.onNodeWithText("属性自测").performClick()
        rule.awaitText("选出最接近你的一档，没有对错")
        rule.onNodeWithText("提交").performClick()
        rule.awaitToast("还有 $total 题没答")

        repeat(total) { rule.onNodeWithText("比较同意").performClick() }
        rule.awaitText("已答 $total / $total")
        rule.onNodeWithText("提交").performClick()
        rule.awaitText("五维属性雷达")
        rule.await { u.quizAt > 0 && u.quizAnswered == total }
        rule.onNodeWithText("完成").performClick()

        rule.onNodeWithText("属性自测").performClick()
        rule.awaitText("今天已经测过了，明天可以再测一次")
    }
}
