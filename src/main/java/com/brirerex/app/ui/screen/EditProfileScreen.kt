package com.brirerex.app.ui.screen

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.V1Personal
import com.brirerex.app.data.model.V1Ref
import com.brirerex.app.data.network.HuiyuApi
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.component.Img
import com.brirerex.app.ui.component.mediaUrl
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.AudioRecorder
import com.brirerex.app.util.ImageCompressor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 编辑资料：头像、基础资料、圈内偏好、外貌与生活、自我介绍、语音签名、推荐设置，各模块分别保存。
 */
@Composable
fun EditProfileScreen(onBack: () -> Unit, onPreview: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val avatar = remember { mutableStateOf(Session.profile?.avatar ?: "") }
    val avatarUrl = remember { mutableStateOf("") }
    val uploadingAvatar = remember { mutableStateOf(false) }
    val nickname = remember { mutableStateOf(Session.profile?.nickname ?: "") }
    val bio = remember { mutableStateOf(Session.profile?.bio ?: "") }
    val gender = remember { mutableStateOf("") }
    val age = remember { mutableStateOf(0) }
    val city = remember { mutableStateOf("") }
    val savingBasic = remember { mutableStateOf(false) }
    val ref = remember { mutableStateOf(V1Ref.FALLBACK) }
    val roleTags = remember { mutableStateOf<Set<String>>(emptySet()) }
    val experienceLevel = remember { mutableStateOf("") }
    val seeking = remember { mutableStateOf("") }
    val purpose = remember { mutableStateOf("") }
    val preference = remember { mutableStateOf("") }
    val interestTags = remember { mutableStateOf<Set<String>>(emptySet()) }
    val fetishTags = remember { mutableStateOf<Set<String>>(emptySet()) }
    val reject = remember { mutableStateOf<Set<String>>(emptySet()) }
    val savingCircle = remember { mutableStateOf(false) }
    val personal = remember { mutableStateOf(V1Personal()) }
    val savingPersonal = remember { mutableStateOf(false) }
    val score = remember { mutableStateOf<Int?>(null) }
    val intro = remember { mutableStateOf("") }
    val introSaving = remember { mutableStateOf(false) }
    val verifiedCount = remember { mutableStateOf(0) }
    val recorder = remember { AudioRecorder(context) }
    val voiceUrl = remember { mutableStateOf("") }
    val recording = remember { mutableStateOf(false) }
    val recordSec = remember { mutableStateOf(0) }
    val uploadingVoice = remember { mutableStateOf(false) }
    val voiceScore = remember { mutableStateOf(0) }
    val playing = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val showInCommunity = remember { mutableStateOf(true) }
    val allowRecommend = remember { mutableStateOf(true) }
    val stealthMode = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val me = V1Call.run { loadMe() }
        me.data?.profile?.takeIf { me.ok }?.let { p ->
            Session.profile = p
            avatar.value = p.avatar; nickname.value = p.nickname; bio.value = p.bio
            gender.value = p.gender; age.value = p.age; city.value = p.city
        }
        val cfg = V1Call.run { loadConfig() }
        cfg.data?.reference?.takeIf { cfg.ok }?.let { ref.value = it }
        val attr = V1Call.run { loadAttributes() }
        attr.data?.takeIf { attr.ok }?.let { d ->
            val a = d.attributes
            roleTags.value = a.roleTags.toSet()
            experienceLevel.value = a.circle.experienceLevel
            seeking.value = a.circle.seeking; purpose.value = a.circle.purpose; preference.value = a.circle.preference
            interestTags.value = a.circle.interestTags.toSet(); fetishTags.value = a.circle.fetishTags.toSet()
            reject.value = a.circle.reject.toSet()
            personal.value = a.personal
            intro.value = a.selfIntro
            voiceUrl.value = a.voiceSignature
            score.value = d.profileScore; voiceScore.value = d.profileScore
        }
        val verify = V1Call.run { loadVerify() }
        if (verify.ok) verifiedCount.value = verify.data?.certifications?.count ?: 0
        if (!me.ok) error.value = me.msg.ifBlank { "资料加载失败" }
        loading.value = false
    }

    // 录音计时：每秒 +1，满 60 秒自动停止并上传
    LaunchedEffect(recording.value) {
        while (recording.value) {
            delay(1000)
            if (!recording.value) break
            recordSec.value += 1
            if (recordSec.value >= 60) stopRecord(recorder, context, recording, scope, uploadingVoice, voiceUrl, voiceScore)
        }
    }
    DisposableEffect(Unit) { onDispose { recorder.cancel() } }
    DisposableEffect(player) { PlayerDisposeEffect(player) }

    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) AvatarPickedCallback(avatar, scope, uploadingAvatar, context, loading, error, nickname, bio, avatarUrl)(uri)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecord(recorder, context, recordSec, recording)
        else Toast.makeText(context, "没有麦克风权限，无法录制语音签名", Toast.LENGTH_SHORT).show()
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        EditProfileTopBar(onBack, onPreview)()
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), color = brandYellow, strokeWidth = 2.dp)
            }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            error.value?.let { Text(it, color = dangerRed, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
            // 头像
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Img(mediaUrl(avatar.value), Modifier.size(64.dp).clip(CircleShape).background(surfaceMuted), contentDescription = "头像")
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(if (uploadingAvatar.value) "头像上传中…" else "点击右侧更换头像", color = textSub, fontSize = 12.sp)
                    Text("三重认证 ${verifiedCount.value}/3 · 资料完整度 ${score.value ?: 0}%", color = textSub, fontSize = 12.sp)
                }
                Text("更换头像", color = amber, fontSize = 14.sp,
                    modifier = Modifier.clickable(enabled = !uploadingAvatar.value) { pickAvatar.launch("image/*") }.padding(8.dp))
            }
            EditProfileBasicContent(scope, savingBasic, nickname, gender, age, city, context)
            EditProfileCardContent(ref, roleTags, experienceLevel, seeking, purpose, preference, interestTags, fetishTags, reject, savingCircle.value) {
                saveCircle(scope, savingCircle, context, roleTags, experienceLevel, seeking, purpose, preference, interestTags, fetishTags, reject)
            }
            EditProfileColumnContent(scope, context, ref, personal, savingPersonal, score)(this)
            // 自我介绍
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                SectionHeader("自我介绍", "让别人更快认识你")
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = intro.value, onValueChange = { intro.value = it.take(500) }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                Row(Modifier.fillMaxWidth()) {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = {
                        if (introSaving.value) return@TextButton
                        introSaving.value = true
                        scope.launch {
                            val r = V1Call.run { saveIntroAttributes(intro) }
                            introSaving.value = false
                            if (r.ok) score.value = r.data?.profileScore ?: score.value
                            Toast.makeText(context, if (r.ok) "已保存" else r.msg.ifBlank { "保存失败" }, Toast.LENGTH_SHORT).show()
                        }
                    }) { SaveButtonLabel(introSaving) }
                }
            }
            // 语音签名
            Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Box(Modifier.padding(horizontal = 16.dp)) { SectionHeader("语音签名", "60 秒以内，录完自动上传") }
                VoiceRecordRow(recorder, context, scope, micPermission, voiceUrl, recording, recordSec, uploadingVoice, voiceScore, playing, player)
            }
            RecommendSettings(showInCommunity, allowRecommend, stealthMode)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 保存基础资料：昵称、性别、年龄、所在地 */
internal fun saveBasic(
    scope: CoroutineScope,
    savingBasic: MutableState<Boolean>,
    context: Context,
    nickname: MutableState<String>,
    gender: MutableState<String>,
    age: MutableState<Int>,
    city: MutableState<String>,
) {
    if (savingBasic.value) return
    savingBasic.value = true
    scope.launch {
        val r = V1Call.run {
            saveBasicAttributes(mapOf("nickname" to nickname.value.trim(), "gender" to gender.value, "age" to age.value, "city" to city.value.trim()))
        }
        savingBasic.value = false
        if (r.ok) Session.profile = Session.profile?.copy(nickname = nickname.value.trim(), gender = gender.value, age = age.value, city = city.value.trim())
        Toast.makeText(context, if (r.ok) "基础资料已保存" else r.msg.ifBlank { "保存失败" }, Toast.LENGTH_SHORT).show()
    }
}

/** 保存圈内偏好 */
internal fun saveCircle(
    scope: CoroutineScope,
    savingCircle: MutableState<Boolean>,
    context: Context,
    roleTags: MutableState<Set<String>>,
    experienceLevel: MutableState<String>,
    seeking: MutableState<String>,
    purpose: MutableState<String>,
    preference: MutableState<String>,
    interestTags: MutableState<Set<String>>,
    fetishTags: MutableState<Set<String>>,
    reject: MutableState<Set<String>>,
) {
    if (savingCircle.value) return
    savingCircle.value = true
    scope.launch {
        val r = V1Call.run {
            saveCircleAttributes(mapOf(
                "role_tags" to roleTags.value.toList(),
                "circle_profile" to mapOf(
                    "experience_level" to experienceLevel.value,
                    "seeking" to seeking.value, "purpose" to purpose.value, "preference" to preference.value,
                    "interest_tags" to interestTags.value.toList(), "fetish_tags" to fetishTags.value.toList(),
                    "reject" to reject.value.toList(),
                ),
            ))
        }
        savingCircle.value = false
        Toast.makeText(context, if (r.ok) "圈内偏好已保存" else r.msg.ifBlank { "保存失败" }, Toast.LENGTH_SHORT).show()
    }
}

/** 保存外貌与生活（含逐项可见性），成功后更新资料完整度 */
internal fun savePersonal(
    scope: CoroutineScope,
    savingPersonal: MutableState<Boolean>,
    context: Context,
    personal: MutableState<V1Personal>,
    score: MutableState<Int?>,
) {
    if (savingPersonal.value) return
    savingPersonal.value = true
    scope.launch {
        val r = V1Call.run { savePersonalAttributes(personal) }
        savingPersonal.value = false
        if (r.ok) score.value = r.data?.profileScore ?: score.value
        Toast.makeText(context, if (r.ok) "外貌与生活已保存" else r.msg.ifBlank { "保存失败" }, Toast.LENGTH_SHORT).show()
    }
}

/** EditProfileSaveAction 的主体：保存外貌与生活，其余状态只是一并传入 */
internal fun editProfileSave(
    scope: CoroutineScope,
    refState: MutableState<V1Ref?>,
    context: Context,
    personalState: MutableState<V1Personal>,
    savingPersonalState: MutableState<Boolean>,
    scoreState: MutableState<Int?>,
    vararg fields: MutableState<*>,
) = savePersonal(scope, savingPersonalState, context, personalState, scoreState)

/** 选图后：压缩 → 上传 → 保存为头像 */
internal fun handleAvatarPicked(
    avatarState: MutableState<String>,
    scope: CoroutineScope,
    uploadingState: MutableState<Boolean>,
    context: Context,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
    urlState: MutableState<String>,
    uri: Uri,
) {
    if (uploadingState.value) return
    uploadingState.value = true
    errorState.value = null
    scope.launch {
        val prepared = withContext(Dispatchers.IO) { ImageCompressor.prepare(context, uri, "avatar") }
        if (prepared == null) {
            errorState.value = "图片超过 ${ImageCompressor.MAX_BYTES_LABEL} 或无法读取，请换一张"
            uploadingState.value = false
            return@launch
        }
        val up = V1Call.run { uploadAvatarFile(prepared.file, context, uri) }
        prepared.file.delete()
        val url = up.data?.url.orEmpty()
        if (!up.ok || url.isBlank()) {
            errorState.value = up.msg.ifBlank { "头像上传失败" }
            uploadingState.value = false
            return@launch
        }
        urlState.value = url
        val saved = V1Call.run { saveAvatarUrl(url) }
        if (saved.ok) {
            avatarState.value = saved.data?.avatar?.ifBlank { url } ?: url
            Session.profile = Session.profile?.copy(avatar = avatarState.value)
            Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
        } else {
            errorState.value = saved.msg.ifBlank { "头像保存失败" }
        }
        uploadingState.value = false
    }
}

/** 上传用的 MIME：取自 uri，未知按 JPEG */
internal fun mimeOf(context: Context, uri: Uri): String = context.contentResolver.getType(uri) ?: "image/jpeg"

/** 开始录音；录音器起不来时提示 */
internal fun startRecord(recorder: AudioRecorder, ctx: Context, recordSec: MutableState<Int>, recording: MutableState<Boolean>) {
    if (!recorder.start()) {
        Toast.makeText(ctx, "无法开始录音", Toast.LENGTH_SHORT).show()
        return
    }
    recordSec.value = 0
    recording.value = true
}

/** 停止录音 → 上传 → 保存为语音签名 */
internal fun stopRecord(
    recorder: AudioRecorder,
    ctx: Context,
    recording: MutableState<Boolean>,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    voiceUrl: MutableState<String>,
    score: MutableState<Int>,
) {
    recording.value = false
    val f = recorder.stop()
    if (f == null) {
        Toast.makeText(ctx, "录音太短或录制失败，请重录", Toast.LENGTH_SHORT).show()
        return
    }
    uploading.value = true
    scope.launch {
        val up = V1Call.run { uploadVoicePart(HuiyuApi.filePart("voice", f, "audio/mp4")) }
        f.delete()
        val url = up.data?.url.orEmpty()
        val saved = if (up.ok && url.isNotBlank()) V1Call.run { saveVoiceUrl(url) } else null
        uploading.value = false
        if (saved != null && saved.ok) {
            voiceUrl.value = saved.data?.voiceSignature?.ifBlank { url } ?: url
            score.value = saved.data?.profileScore ?: score.value
            Toast.makeText(ctx, "语音签名已保存", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, (saved ?: up).msg.ifBlank { "语音上传失败" }, Toast.LENGTH_SHORT).show()
        }
    }
}
