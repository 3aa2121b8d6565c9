/*
 * Records uncaught exceptions into a file under filesDir and later uploads them as bug feedback.
 * install puts a handler in front of the previous default handler. On a crash, persist writes a
 * metadata line, the stack trace and a separator, keeping at most the previous record plus the new
 * one. flush is called later from a coroutine; it sends the file's last 1500 characters and
 * deletes the file only when the response is ok.
 */
package com.brirerex.app.util

import android.content.Context
import android.os.Build
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃日志自动回传
 *
 * 原理：
 * · 安装 Thread.defaultUncaughtExceptionHandler
 * · 捕获未捕获异常 → 写入 filesDir（不发网络请求）
 * · 由 flush 以反馈 type=bug 上传
 *
 * 本地保留最近 2 次崩溃，上传成功后清空。
 */
object CrashGuard {

    private const val FILE_NAME = "crash_pending.txt"
    private const val STACK_LIMIT = 1400

    @Volatile private var installed = false

    fun install(context: Context) {
        // The flag stops a repeated install from wrapping the handler again, which would write
        // each crash twice.
        if (installed) return
        installed = true
        // The handler keeps the application context, so it does not hold on to the context that
        // was passed in.
        val app = context.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // persist runs inside runCatching so that a failed write still lets the saved handler run
        // afterwards.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { persist(app, thread, throwable) }
            // 交还原处理器，避免静默吞异常
            prev?.uncaughtException(thread, throwable)
        }
    }

    private fun persist(app: Context, thread: Thread, t: Throwable) {
        val sw = StringWriter()
        runCatching { t.printStackTrace(PrintWriter(sw)) }
        // If the version lookup fails, the metadata line shows just "v".
        val version = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        val meta = buildString {
            append("v").append(version)
            append(" | ").append(Build.BRAND).append(' ').append(Build.MODEL)
            append(" | Android ").append(Build.VERSION.SDK_INT)
            append(" | ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
            append(" | 线程 ").append(thread.name)
        }
        val block = buildString {
            append(meta).append('\n')
            // The stack is cut to 1400 characters so the two kept records fit mostly within the
            // 1500 characters that flush sends. flush sends the last ones, so the newest record goes
            // whole.
            append(sw.toString().take(STACK_LIMIT)).append('\n')
            append("----\n")
        }
        val file = File(app.filesDir, FILE_NAME)
        val prevText = runCatching { file.readText() }.getOrDefault("")
        // Given a file holding records A and B, parts is [A, B] and takeLast(1) keeps B. The file
        // then becomes "B----\n" plus the new block, so at most two records remain.
        val parts = prevText.split("----\n").filter { it.isNotBlank() }
        // 只保留上一次的崩溃记录，再追加本次
        val merged = (parts.takeLast(1).joinToString("") { "$it----\n" }) + block
        file.writeText(merged)
    }

    /** 有挂起日志则上传，成功后清空；无日志时静默跳过 */
    suspend fun flush(context: Context) {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.exists()) return
        val text = runCatching { file.readText() }.getOrDefault("").trim()
        // A file that is empty or only whitespace is deleted without sending anything.
        if (text.isBlank()) {
            runCatching { file.delete() }
            return
        }
        val resp = V1Call.run {
            ApiProvider.apiV1.submitFeedback(
                mapOf(
                    "type" to "bug",
                    "content" to "【自动崩溃日志】\n${text.takeLast(1500)}",
                    "contact" to "",
                )
            )
        }
        // 上传成功才清空
        if (resp.ok) runCatching { file.delete() }
    }
}
