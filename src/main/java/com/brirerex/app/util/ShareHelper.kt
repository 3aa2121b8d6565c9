/*
 * Builds plain-text share messages and hands them to the system share chooser through ACTION_SEND.
 * sharePost turns post content into a one-line excerpt and adds a download link carrying the post
 * id, while shareApp sends a fixed download-page link.
 */
package com.brirerex.app.util

import android.content.Context
import android.content.Intent

/**
 * 分享工具（纯文本，零权限，无文件）：
 *  - 分享帖子：文案 + App 下载链接。
 *  - 推荐 App：App 下载页链接。
 */
object ShareHelper {

    /** 站点根地址 */
    private const val SITE_BASE = "https://www.site.example"

    /** 帖子分享用的下载 link（带 from=share 及帖子 id p=） */
    private fun shareUrl(postId: Int): String =
        if (postId > 0) "$SITE_BASE/downloads?from=share&p=$postId" else "$SITE_BASE/downloads?from=share"

    /**
     * 分享一条帖子：标题摘要 + App 下载点。
     */
    fun sharePost(context: Context, content: String, postId: Int) {
        // Every run of whitespace, newlines included, becomes one space, so the excerpt reads as
        // one line.
        val condensed = content.replace(Regex("\\s+"), " ").trim()
        // Content condensed to 130 chars keeps its first 120 plus "…"; exactly 120 gets no
        // ellipsis.
        val title = condensed.take(120) + if (condensed.length > 120) "…" else ""
        val text = buildString {
            if (title.isNotBlank()) append(title).append("\n\n")
            append("—— 来自「斯慕圈」App\n")
            append("点此下载斯慕圈 App，在 App 里看完整内容：\n")
            // A postId of 0 or below gives the link without p=.
            append(shareUrl(postId))
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Any exception from startActivity is caught and dropped, so the user then sees neither a
        // chooser nor an error.
        try {
            context.startActivity(Intent.createChooser(send, "分享到"))
        } catch (e: Exception) {
        }
    }

    /** 推荐本 App：下载点 + 品牌，引流到下载页 */
    fun shareApp(context: Context) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "我在用「斯慕圈」App，分享给你：\n$SITE_BASE/get-app.html"
            )
        }
        try {
            context.startActivity(Intent.createChooser(send, "分享到"))
        } catch (e: Exception) {
        }
    }
}
