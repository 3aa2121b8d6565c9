/*
 * Caches the chat hall title as Compose state. The title is refreshed from the site config
 * endpoint, with a 30-second throttle that only successful fetches reset.
 */
package com.brirerex.app.data

import androidx.compose.runtime.mutableStateOf
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1SiteConfig
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

/** 全局站点配置缓存：主要是聊天大厅标题。 */
object SiteConfigStore {
    private val _chatHallTitle = mutableStateOf("聊天大厅")
    val chatHallTitle: String get() = _chatHallTitle.value

    @Volatile
    private var lastAt: Long = 0L

    suspend fun refresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // 非强制刷新时，30 秒内已成功拉取过则跳过
        if (!force && lastAt > 0 && now - lastAt < 30_000L) return
        val res: V1Resp<V1SiteConfig> = V1Call.run { ApiProvider.apiAuth.siteConfig() }
        // A null data or title becomes an empty string.
        val title = res.data?.chatHallTitle?.trim().orEmpty()
        // A failed or blank response keeps the old title and leaves lastAt unchanged, so the next
        // call retries at once.
        if (res.ok && title.isNotEmpty()) {
            _chatHallTitle.value = title
            lastAt = now
        }
    }
}
