/*
 * Opens the edit-profile screen from the Me tab before each test, then fills and saves its
 * sections one by one. Each save is checked against the server's live User object through u,
 * waiting with see until the fields change. The avatar test answers the picker with a too-large
 * image, then a PNG. The voice test writes the recording file itself, since the recorder produces
 * no bytes, and registers the clip's length with ShadowMediaPlayer so playback and release can be
 * checked.
 */
package com.brirerex.app.me

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.ExperimentalTestApi
import com.brirerex.app.MainActivity
import kotlinx.coroutines.Dispatchers
import com.brirerex.app.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Edit profile (showEditProfile): the module saves, the avatar, the voice signature. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {
    @get:Rule(order = 0) val stand = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * A getter returning the server's own User object, so assertions see the fields the app's
     * saves write.
     */
    private val u get() = stand.user

    @Before
    fun open() {
        rule.openMe(stand)
        rule.onNodeWithText("编辑资料").performClick()
        rule.seeText("保存基础资料")
    }

    @Test
    fun eachModuleSavesItsFields() {
        // The nickname field is found by its current text, the user's nickname.
        rule.onNode(hasSetTextAction() and hasText(u.nickname)).performTextReplacement("新昵称")
        rule.onNodeWithText("女").performClick()
        // A pasted phone number is too long for an Int: the age is clamped to 99
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("13800138000")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("杭州市")
        rule.onNodeWithText("保存基础资料").performClick()
        // "13800138000" is larger than Int's maximum of 2147483647, so the age is expected to be
        // stored as 99.
        rule.see { u.nickname == "新昵称" && u.gender == "女" && u.city == "杭州市" && u.age == 99 }

        rule.scrollClick("新手 · 刚了解")
        rule.scrollClick("SP")
        rule.scrollClick("保存圈内偏好")
        // The level shown as "新手 · 刚了解" is stored as "newbie", and the "SP" tag joins
        // interestTags.
        rule.see { u.attrs.circle.experienceLevel == "newbie" && "SP" in u.attrs.circle.interestTags }

        // Personal fields: an option, and height hidden from others
        rule.scrollClick("本科")
        rule.scrollClick("身高 他人可见")
        // After the height row is reached, the first toggleable node switches height to "hidden".
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.scrollClick("保存外貌与生活")
        rule.see { u.attrs.personal.education == "本科" && u.attrs.personal.visible["height"] == "hidden" }

        // Clicking the intro hint brings up the intro field, which is the last editable node.
        rule.scrollClick("让别人更快认识你")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("喜欢安静的周末")
        rule.scrollClick("保存")
        rule.see { u.attrs.selfIntro == "喜欢安静的周末" }
    }

    @Test
    fun avatarIsCompressedUploadedAndSavedOrRefusedWhenTooLarge() {
        rule.onNodeWithText("更换头像").performClick()
        rule.answerPicker(rule.hugeUri())
        // A too-large avatar is refused with an on-screen message and nothing is saved.
        rule.seeText("图片超过 800KB 或无法读取，请换一张")
        rule.onNodeWithText("更换头像").performClick()
        rule.answerPicker(rule.pngUri())
        rule.see { u.avatar.contains("/uploads/") }
        rule.awaitToast("头像已更新")
    }

    @Test
    fun voiceSignatureNeedsMicThenRecordsUploadsAndSaves() {
        rule.scrollClick("录音签名 +20")
        rule.answerPermission(MIC, false)
        rule.awaitToast("没有麦克风权限")

        rule.scrollClick("录音签名 +20")
        // Taken before recording starts: the file name carries the start time, which falls between
        // this and now.
        val from = System.currentTimeMillis()
        rule.answerPermission(MIC, true)
        rule.seeText("录音中 0s / 60s")
        // The shadow recorder writes nothing: put the bytes where the recorder points (named by the start time).
        val dir = File(rule.activity.cacheDir, "voice")
        // One 2048-byte file is written for every millisecond in the range, so whatever start time
        // the recorder used, its file has bytes.
        for (t in from..System.currentTimeMillis()) File(dir, "vs_$t.m4a").writeBytes(ByteArray(2048) { 7 })
        rule.onNodeWithText("停止 附语音 +20").performClick()
        rule.see { u.attrs.voiceSignature.contains("/uploads/") }
        rule.seeText("已设置语音签名")
        // Play it back (the shadow player knows the clip's length); a replay after the end releases the finished player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u.attrs.voiceSignature), ShadowMediaPlayer.MediaInfo(3000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        rule.scrollClick("试听")
        rule.seeText("停止")
        // Ending the first playback, then playing again, should create a second player and release
        // the first.
        players.single().invokeCompletionListener()
        rule.scrollClick("试听")
        rule.see { players.size == 2 }
        // The finished player has been released, so its state is END.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
    }
}
