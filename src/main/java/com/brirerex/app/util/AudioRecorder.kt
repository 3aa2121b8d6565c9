/*
 * Records microphone audio as AAC in an MPEG-4 file under the cache's voice folder. The nullable
 * recorder field is the only recording state: isRecording reads it, and start() returns true
 * without doing anything while it is set. stop() returns the file only if it is non-empty, and
 * cancel() deletes it. Both end in release(), which clears the field.
 */
package com.brirerex.app.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** 简易录音器：MediaRecorder 录 m4a(AAC)。 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var target: File? = null

    /**
     * Needed for the no-argument MediaRecorder constructor used below Android 12.
     */
    @Suppress("DEPRECATION")
    fun start(): Boolean {
        if (recorder != null) return true
        val dir = File(context.cacheDir, "voice").apply { mkdirs() }
        // A timestamp in the name gives each recording its own file.
        val f = File(dir, "vs_${System.currentTimeMillis()}.m4a")
        return try {
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            // Stored at once, so release() below frees it if a later step throws.
            recorder = r
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Setting the encoder before the format throws.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            target = f
            true
        } catch (e: Exception) {
            release(); f.delete(); false
        }
    }

    /** 停止并返回录音文件（失败或文件为空返回 null） */
    fun stop(): File? {
        val r = recorder ?: return null
        val f = target
        // stop() throws when almost nothing was captured. The catch then deletes the file and
        // returns null.
        return try {
            r.stop()
            if (f != null && f.exists() && f.length() > 0) f else null
        } catch (e: Exception) { f?.delete(); null } finally { release() }
    }

    /** 取消：停止并删除文件 */
    fun cancel() {
        val f = target
        // Errors are ignored here because the file is deleted anyway.
        try { recorder?.stop() } catch (_: Throwable) {}
        release(); f?.delete()
    }

    private fun release() {
        // Each step is guarded separately, so the field is always cleared.
        try { recorder?.reset() } catch (_: Throwable) {}
        try { recorder?.release() } catch (_: Throwable) {}
        recorder = null
    }

    val isRecording get() = recorder != null
}
