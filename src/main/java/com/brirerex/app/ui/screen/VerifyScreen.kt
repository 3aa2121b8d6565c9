/*
 * Shows the verification screen. On first composition it loads the three certification flags and a
 * profile score, then shows a progress card and one row for each certification. Tapping a row only
 * records it in pending, and the confirmation dialog then calls submit. For "realperson", submit
 * opens an image picker whose callback compresses, uploads and then submits the image URL. The
 * other types are submitted directly. Both paths end in handleResult, which updates certifications
 * and score. The submitting string is shared by every step: it locks out a second submission and
 * marks which row shows as busy.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.brirerex.app.data.model.V1Certifications
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1VerifySubmitData
import com.brirerex.app.util.ImageCompressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.FS_BACK
import com.brirerex.app.ui.theme.FS_HEAD
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun VerifyScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the spinner covers the first frame until load finishes its requests.
    var loading by remember { mutableStateOf(true) }
    // Empty means idle. Otherwise it holds the type in flight, e.g. "realname": submit then
    // refuses new requests, and only the row whose type equals it shows "提交中…".
    var submitting by remember { mutableStateOf("") }
    var certifications by remember { mutableStateOf(V1Certifications()) }
    var score by remember { mutableStateOf(0) }
    // Holds the (type, label) pair of the row awaiting confirmation. Any non-null value shows the
    // AlertDialog composed at the end of this function.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Kept as the MutableState holder rather than a delegated value, because the holder itself is
    // what gets passed to submitCertImages.
    val certImages = remember { mutableStateOf<List<String>>(emptyList()) }

    // Runs the two requests one after the other in a single coroutine. A response that is not ok
    // leaves the previous value in place, an ok response with null data falls back to the
    // defaults, and loading clears only after both requests.
    fun load() {
        scope.launch {
            loading = true
            val certResp = V1Call.run { loadVerify() }
            if (certResp.ok) certifications = certResp.data?.certifications ?: V1Certifications()
            val attrResp = V1Call.run { fetchAttributes() }
            if (attrResp.ok) score = attrResp.data?.profileScore ?: 0
            loading = false
        }
    }

    // 提交结果：普通认证与真人照片认证共用
    fun handleResult(resp: V1Resp<V1VerifySubmitData>) {
        // Cleared before checking the outcome so the row's button re-enables on success and on
        // failure alike.
        submitting = ""
        if (resp.ok) {
            // The toast on the next line reads score after this assignment, so it shows the new
            // value. If data is null, it shows the old one.
            resp.data?.let { certifications = it.certifications; score = it.profileScore }
            Toast.makeText(context, "认证已生效 · 资料完整度 $score%", Toast.LENGTH_SHORT).show()
        } else {
            // A blank server message falls back to a generic failure text.
            Toast.makeText(context, resp.msg.ifBlank { "提交失败，请稍后再试" }, Toast.LENGTH_SHORT).show()
        }
    }

    // 真人认证：选一张本人照片 → 压缩 → 上传 → 带图片提交
    val pickCertPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) { submitting = ""; return@rememberLauncherForActivityResult }
        scope.launch {
            // Compression runs on the IO dispatcher. A null result is reported to the user as too
            // large or unreadable.
            val prepared = withContext(Dispatchers.IO) { ImageCompressor.prepare(context, uri, "cert") }
            if (prepared == null) {
                submitting = ""
                Toast.makeText(context, "照片超过 ${ImageCompressor.MAX_BYTES_LABEL} 或无法读取，请换一张", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val up = V1Call.run { uploadCertFile(prepared.file, context, uri) }
            // The prepared temp file is deleted right after the upload call, before the result is
            // checked, so it is removed on failure as well.
            prepared.file.delete()
            val url = up.data?.url.orEmpty()
            // A blank URL counts as a failure even when the response is ok, since there would be
            // nothing to submit.
            if (!up.ok || url.isBlank()) {
                submitting = ""
                Toast.makeText(context, up.msg.ifBlank { "照片上传失败" }, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The certification is submitted with exactly one image: the URL just uploaded.
            certImages.value = listOf(url)
            handleResult(V1Call.run { submitCertImages(certImages) })
        }
    }

    // Ignores the request while another submission is still running
    fun submit(type: String) {
        // Drops the call while another type is still in flight. Because submitting is set on the
        // next line, a double tap cannot start two requests.
        if (submitting.isNotEmpty()) return
        submitting = type
        // Real-person verification needs a photo first, so this returns after opening the picker
        // and the picker callback finishes the flow.
        if (type == "realperson") { pickCertPhoto.launch("image/*"); return }
        scope.launch { handleResult(V1Call.run { submitVerify(type) }) }
    }

    // The Unit key runs load once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        containerColor = pageBg,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(pageBg)
                    .padding(start = 8.dp, end = 16.dp, top = 10.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("‹", fontSize = FS_BACK, color = textMain,
                    modifier = Modifier.clickable { onBack() }.padding(horizontal = 8.dp))
                Text("三重认证", fontSize = FS_HEAD, fontWeight = FontWeight.Bold, color = textMain)
                Spacer(Modifier.weight(1f))
                // certifications.count out of the three certifications.
                Text("${certifications.count}/3", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = amber)
            }
        },
    ) { inner ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.width(28.dp).height(28.dp), color = brandYellow, strokeWidth = 2.dp)
            }
            // Returns early so the content column is not composed while loading.
            return@Scaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()),
        ) {
            // Progress block
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = SPACE_H).padding(top = 8.dp, bottom = 8.dp)
                    .background(cardSurface).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${certifications.count}", fontSize = 44.sp, lineHeight = 48.sp, fontWeight = FontWeight.ExtraBold, color = amber)
                Text("/ 3 重认证", fontSize = FS_SUB, fontWeight = FontWeight.Bold, color = textMain)
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(100.dp)).background(surfaceMuted)) {
                    // The bar width is count divided by 3 and clamped to 0..1, e.g. a count of 2
                    // fills about 0.667 of the width. A count outside 0..3 still stays within the
                    // track.
                    Box(modifier = Modifier.fillMaxWidth((certifications.count / 3f).coerceIn(0f, 1f)).height(6.dp).background(brandYellow))
                }
                Spacer(Modifier.height(12.dp))
                Text("资料完整度 $score%", fontSize = 13.sp, color = textSub)
                if (certifications.isComplete) {
                    Spacer(Modifier.height(4.dp))
                    Text("三重认证已生效，“全认证”标识正在展示", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = amber)
                }
            }

            // Each row is busy only when submitting equals its own type. Tapping a row only stages
            // pending, and nothing is sent until the dialog is confirmed.
            CertRow("实名认证", "校验身份信息，防止虚假档案", "🪪", certifications.realname, certifications.realnameAt, submitting == "realname") { pending = "realname" to "实名认证" }
            CertRow("真人认证", "上传一张本人照片，核验是真人", "📷", certifications.realperson, certifications.realpersonAt, submitting == "realperson") { pending = "realperson" to "真人认证" }
            CertRow("真人实名", "真人照片与实名信息一致", "✅", certifications.realpersonRealname, certifications.realpersonRealnameAt, submitting == "realperson_realname") { pending = "realperson_realname" to "真人实名" }

            Text("完成三重认证并保持首要资料完整后，会自动解锁“全认证”标识；解锁后如资料发生变化，该标识将自动取消。", fontSize = 11.sp, color = textSub, lineHeight = 16.sp,
                modifier = Modifier.padding(horizontal = SPACE_H).padding(top = 10.dp))
            Text("提交后立即展示最新认证状态，无需等待异步结果。", fontSize = 11.sp, color = textSub, lineHeight = 16.sp,
                modifier = Modifier.padding(horizontal = SPACE_H).padding(top = 6.dp).padding(bottom = 24.dp))
        }
    }

    // Confirm clears pending before calling submit, so the dialog closes even when submit ignores
    // the call because another submission is running.
    pending?.let { (type, label) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("提交$label", fontSize = FS_SUB, fontWeight = FontWeight.Bold, color = textMain) },
            text = { Text("确认提交？审核通过后将自动展示对应认证标识。", lineHeight = 23.sp, color = textSub) },
            confirmButton = { TextButton(onClick = { pending = null; submit(type) }) { Text("确认", fontWeight = FontWeight.Bold, color = amber) } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("取消", color = textSub) } },
            containerColor = cardSurface,
        )
    }
}

/**
 * Draws one certification row from the given values without any state of its own. A finished row
 * shows an "已认证" badge and a check mark. An unfinished row shows a button that calls onApply and
 * is disabled with "提交中…" while busy.
 */
@Composable
private fun CertRow(title: String, desc: String, emoji: String, done: Boolean, doneAt: Long?, busy: Boolean, onApply: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).background(cardSurface)
            .padding(horizontal = SPACE_H, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tile is tinted with a translucent brand yellow once the certification is done,
        // and uses the muted surface otherwise.
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(if (done) brandYellow.copy(alpha = 0.18f) else surfaceMuted), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = 18.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textMain)
                Spacer(Modifier.width(6.dp))
                if (done) Text("已认证", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = textMain,
                    modifier = Modifier.background(brandYellow, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
            }
            Spacer(Modifier.height(4.dp))
            Text(desc, fontSize = 12.sp, color = textSub, lineHeight = 17.sp)
            // doneAt is treated as epoch milliseconds, since Date(Long) takes milliseconds. It is
            // formatted as year-month-day in the device's default time zone.
            if (doneAt != null) {
                Spacer(Modifier.height(3.dp))
                Text("通过于 ${SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(doneAt))}", fontSize = 11.sp, color = textSub)
            }
        }
        // Once done there is nothing to apply for, so the button is replaced by a check mark.
        if (done) {
            Text("✓", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = amber)
        } else {
            TextButton(onClick = onApply, enabled = !busy) {
                Text(if (busy) "提交中…" else "去认证", fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = if (busy) textSub else brandYellow)
            }
        }
    }
}
