/*
 * Shows the voice-signature row, choosing its labels and buttons from the caller's state holders.
 * While recording is true, a single button hands the recorder, scope and upload, URL and score
 * state to stopRecord. Otherwise, an optional preview button toggles a MediaPlayer kept in player,
 * and a record button checks RECORD_AUDIO before calling startRecord or launching the permission
 * request. All state lives in the passed MutableState objects, so the caller owns it and each
 * change here recomposes the row.
 */
package com.brirerex.app.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.AudioRecorder
import kotlinx.coroutines.CoroutineScope

/**
 * 语音签名录制行：显示录制状态、停止/试听/重录按钮。
 */
@Composable
internal fun VoiceRecordRow(
    recorder: AudioRecorder,
    ctx: Context,
    scope: CoroutineScope,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    voiceUrl: MutableState<String>, recording: MutableState<Boolean>, recordSec: MutableState<Int>,
    uploading: MutableState<Boolean>, score: MutableState<Int>,
    playing: MutableState<Boolean>, player: MutableState<MediaPlayer?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                when {
                    // The order matters: a saved URL wins over recording. During a re-record with
                    // an existing URL, the title stays "已设置语音签名" instead of showing the seconds
                    // counter.
                    voiceUrl.value.isNotBlank() -> "已设置语音签名"
                    // The "60s" is only label text; this row reads recordSec but never compares it
                    // to any limit.
                    recording.value -> "录音中 ${recordSec.value}s / 60s"
                    else -> "还没有语音签名"
                },
                color = if (voiceUrl.value.isNotBlank() || recording.value) amber else textSub,
                fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            // This hint switches only on voiceUrl and does not react to recording.
            Text(
                if (voiceUrl.value.isNotBlank())
                    "点击右侧可试听 / 重录"
                else
                    "录制后可让别人在主页听到你的声音",
                color = textSub, fontSize = 12.sp
            )
        }
        // While recording, the preview and record buttons are not composed, so playback cannot be
        // started or toggled mid-recording from this row.
        if (recording.value) {
            Button(
                onClick = { stopRecord(recorder, ctx, recording, scope, uploading, voiceUrl, score) },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = dangerRed),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text("停止 附语音 +20", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // The preview button exists only once a non-blank voiceUrl is set.
            if (voiceUrl.value.isNotBlank()) {
                TextButton(onClick = {
                    if (playing.value) {
                        // The stopped player is released and cleared, so the next tap always
                        // builds a fresh instance rather than reusing this one.
                        player.value?.stop()
                        player.value?.release()
                        player.value = null
                        playing.value = false
                    } else {
                        // A finished or still-preparing player is released before the next one is
                        // built.
                        player.value?.release()
                        player.value = null
                        val mp = MediaPlayer()
                        try {
                            mp.setDataSource(voiceUrl.value)
                            // playing turns true only once preparation finishes. Until then the
                            // label still reads "试听", and a second tap goes down the build branch
                            // again.
                            mp.setOnPreparedListener {
                                it.start()
                                playing.value = true
                            }
                            // Completion only resets the flag. The finished player stays in
                            // player.value until the next tap releases it.
                            mp.setOnCompletionListener {
                                playing.value = false
                            }
                            // Preparation runs asynchronously, so the tap handler returns at once
                            // and start() happens later in the prepared listener.
                            mp.prepareAsync()
                            // The player is stored only after every setup call has succeeded.
                            player.value = mp
                        } catch (e: Throwable) {
                            // If setDataSource throws, the exception comes before the player is
                            // stored, so it is released here and playing stays false.
                            mp.release()
                            playing.value = false
                        }
                    }
                }) {
                    Text(
                        if (playing.value) "停止" else "试听",
                        color = Color(0xFF1DB954),
                        fontSize = 14.sp
                    )
                }
            }
            // Disabled while uploading is true, so a new recording cannot begin during an upload.
            TextButton(
                onClick = {
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                        startRecord(recorder, ctx, recordSec, recording)
                    } else {
                        // The outcome of the permission request goes to the launcher's callback,
                        // which the caller owns; this row does nothing further after launching it.
                        micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                enabled = !uploading.value
            ) {
                // The label switches to "重录" once a URL exists.
                Text(
                    if (voiceUrl.value.isNotBlank()) "重录 +20" else "录音签名 +20",
                    color = amber,
                    fontSize = 14.sp
                )
            }
        }
    }
}
