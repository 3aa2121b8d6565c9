/*
 * Composes and publishes a short post made of text, up to MAX_IMAGES picked images and one
 * optional voice clip. Until publish runs, picked images stay as content Uris and the recording
 * stays as a local File. publish then compresses and uploads each image in order, uploads the
 * clip, and makes one publish call with the image urls joined by commas. Any failed step throws
 * inside the coroutine, which ends the whole attempt and shows the step's message in the error
 * line. The draft stays as it was, so the user can try again. uploadFile is the shared upload step
 * for both the images and the audio.
 */
package com.brirerex.app.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.brirerex.app.data.AppBus
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.HuiyuApi
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.AudioRecorder
import com.brirerex.app.util.ImageCompressor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一条动态最多 9 张图 */
private const val MAX_IMAGES = 9

/** Uploads one file through the legacy upload action and returns its url, or null on failure. */
private suspend fun uploadFile(file: File, mime: String): String? {
    // The request has two parts, both built by HuiyuApi helpers: a text part carrying the action
    // name, and the file under the field name "file" with the given MIME type.
    val resp = ApiProvider.api.upload(HuiyuApi.textPart("huiyu_app_upload"), HuiyuApi.filePart("file", file, mime))
    // A url is returned only when the response reports success and the url is non-blank. Missing
    // data, a failed response, or a success with a blank url all yield null.
    return resp.data?.url?.takeIf { resp.success && it.isNotBlank() }
}

/**
 * 发动态：文字 + 最多 9 张图 + 一段语音。图片与语音在发布时才上传，全部成功后以 kind = "short"
 * 发布，再通知 AppBus 让动态流刷新。
 */
@Composable
fun PublishScreen(onBack: () -> Unit, onPublished: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    var images by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var voice by remember { mutableStateOf<File?>(null) }
    // Length of the last clip in whole seconds. It is set when recording stops and sent as the
    // duration.
    var voiceSec by remember { mutableStateOf(0) }
    var recording by remember { mutableStateOf(false) }
    // Wall-clock start time in milliseconds. It is used only to compute voiceSec.
    var recordStart by remember { mutableStateOf(0L) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered so that start, stop and cancel all reach the same recorder across recompositions.
    val recorder = remember { AudioRecorder(ctx) }
    // Leaving the screen while recording drops the clip.
    DisposableEffect(Unit) { onDispose { if (recorder.isRecording) recorder.cancel() } }

    // New picks are appended after the existing images and the total is cut to MAX_IMAGES. For
    // example, with 7 images and 4 new picks, only the first 2 new ones are kept.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        images = (images + uris).take(MAX_IMAGES)
    }

    // Switches between idle and recording. It assumes the microphone permission is already held,
    // which the row's click handler and the micPermission callback check before calling it.
    fun toggleRecord() {
        if (recording) {
            recording = false
            // A clip shorter than a second still counts as one second.
            voiceSec = ((System.currentTimeMillis() - recordStart) / 1000).toInt().coerceAtLeast(1)
            // stop returns the saved file or null. On null the draft has no clip and an error is
            // shown, although voiceSec was still set from the elapsed time.
            voice = recorder.stop()
            if (voice == null) error = "录音失败，请重试"
        } else if (recorder.start()) {
            // A successful start drops the previous clip from the draft and clears the error
            // before timing begins.
            voice = null; error = null
            recordStart = System.currentTimeMillis()
            recording = true
        } else error = "无法录音"
    }
    // When permission is granted, the tap that asked for it is carried out by starting the
    // recording.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) toggleRecord() else error = "需要麦克风权限才能录音"
    }

    // Publishing needs at least one of text, images or a finished clip, e.g. images alone are
    // enough. It is blocked while a publish is running or a recording is in progress.
    val canSend = !sending && !recording && (content.isNotBlank() || images.isNotEmpty() || voice != null)

    fun publish() {
        if (!canSend) return
        // While sending is true, the publish button, the image tiles and the voice row are
        // disabled and the bar spinner shows. The previous error is cleared for the new attempt.
        sending = true; error = null
        scope.launch {
            try {
                // Images are processed one after another in picking order, so the url order
                // matches the thumbnails. Compression runs on Dispatchers.IO, while the upload
                // runs on the scope's own dispatcher.
                val urls = images.map { uri ->
                    val prepared = withContext(Dispatchers.IO) { ImageCompressor.prepare(ctx, uri, "post") }
                        ?: throw Exception("图片处理失败")
                    // The first image that fails to compress or upload throws. Images uploaded
                    // before it are never attached to a post, and no post is created.
                    uploadFile(prepared.file, prepared.mime) ?: throw Exception("图片上传失败")
                }
                // When there is no clip, voiceUrl is empty and the duration below is sent as 0. A
                // failed clip upload throws, just like an image failure.
                val voiceUrl = voice?.let { uploadFile(it, "audio/mp4") ?: throw Exception("语音上传失败") } ?: ""
                // images is one comma-joined string, e.g. two uploads give "u1,u2" and no images
                // give an empty string.
                val resp = ApiProvider.api.publishMoodWithImages(
                    content = content.trim(),
                    images = urls.joinToString(","),
                    kind = "short",
                    voiceUrl = voiceUrl,
                    duration = if (voiceUrl.isEmpty()) 0 else voiceSec,
                )
                // Only a successful response reaches AppBus and onPublished. Otherwise the server
                // message, or a generic text when it is null, becomes the error.
                if (resp.success) {
                    AppBus.notifyPublished()
                    onPublished()
                } else error = resp.msg ?: "发布失败"
            } catch (e: Exception) {
                // Each exception thrown above carries its own user-facing message. One without a
                // message shows a generic network error.
                error = e.message ?: "网络错误"
            }
            // Reached after success and after any caught failure, so the controls are enabled
            // again in both cases.
            sending = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("发动态", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textMain) }
                },
                actions = {
                    if (sending) CircularProgressIndicator(modifier = Modifier.size(20.dp).padding(end = 4.dp), color = amber, strokeWidth = 2.dp)
                    TextButton(onClick = { publish() }, enabled = canSend) {
                        // The label is greyed whenever canSend is false, matching the button's
                        // enabled state.
                        Text("发布", color = if (canSend) amber else textSub, fontWeight = FontWeight.Bold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface, titleContentColor = textMain),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            OutlinedTextField(
                value = content, onValueChange = { content = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                placeholder = { Text("分享此刻的想法…", color = textSub) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = brandYellow, unfocusedBorderColor = lightDivider,
                    focusedTextColor = textMain, unfocusedTextColor = textMain, cursorColor = brandYellow,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // The thumbnails are followed by an add tile, which appears only while fewer than
            // MAX_IMAGES images are picked.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(images) { i, uri ->
                    Box {
                        AsyncImage(
                            model = uri, contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(84.dp).clip(RoundedCornerShape(10.dp)).background(surfaceMuted),
                        )
                        // Removal filters by position rather than by Uri. If the same image was
                        // picked twice, removing one copy keeps the other.
                        Text(
                            "✕", color = textMain, fontSize = 12.sp,
                            modifier = Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(10.dp)).background(surfaceMuted)
                                .clickable(enabled = !sending) { images = images.filterIndexed { j, _ -> j != i } }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
                if (images.size < MAX_IMAGES) item {
                    // Opens the multi-content picker for any image type. Its results go through
                    // the append-and-cap step above.
                    Box(
                        Modifier.size(84.dp).clip(RoundedCornerShape(10.dp)).background(surfaceMuted)
                            .clickable(enabled = !sending) { pickImages.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) { Text("＋ 图片", color = textSub, fontSize = 13.sp) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surfaceMuted)
                    .clickable(enabled = !sending) {
                        // While recording, a tap stops without checking permission again.
                        // Otherwise the tap records right away when RECORD_AUDIO is granted, and
                        // asks for it first when it is not.
                        if (recording || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) toggleRecord()
                        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (recording) "⏹" else "🎙", fontSize = 16.sp)
                Spacer(Modifier.width(10.dp))
                // The label has three states: recording, a finished clip with its length in
                // seconds, or the prompt to record.
                Text(
                    when { recording -> "录音中，点击结束"; voice != null -> "语音 ${voiceSec}″，点击重录"; else -> "录一段语音" },
                    color = if (recording) amber else textMain, fontSize = 14.sp, modifier = Modifier.weight(1f),
                )
                // Delete is offered only for a finished clip. It removes the local file and drops
                // the clip from the draft.
                if (voice != null && !recording) {
                    Text("删除", color = textSub, fontSize = 13.sp,
                        modifier = Modifier.clickable(enabled = !sending) { voice?.delete(); voice = null })
                }
            }
            // The error line shows only while error is non-null. Starting a recording or a publish
            // attempt clears it first.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = dangerRed, fontSize = 13.sp)
            }
        }
    }
}
