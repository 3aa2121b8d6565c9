/*
 * Holds Compose-observable counters that screens watch for changes. Each notify call bumps its
 * counter. A chat request also stores a peer id, which the listener reads or consumes after seeing
 * the tick change.
 */
package com.brirerex.app.data

import androidx.compose.runtime.mutableStateOf

/**
 * 应用内轻量事件总线（用 Compose mutableState 实现，UI 中 LaunchedEffect 监听即可）。
 *
 *  - publishTick：发布/删除帖子后自增
 *  - needPayTick：需要付费时自增，并记录原因
 *  - logoutTick ：登出后自增
 *  - openChatTick + peerId：请求打开与指定用户的聊天
 */
object AppBus {

    private val _publishTick = mutableStateOf(0)
    val publishTick: Int get() = _publishTick.value
    fun notifyPublished() { _publishTick.value += 1 }
    /**
     * Deletion shares the publish counter, so an observer cannot tell a delete from a publish.
     */
    fun notifyDeleted() { _publishTick.value += 1 }

    private val _needPayTick = mutableStateOf(0)
    val needPayTick: Int get() = _needPayTick.value
    var lastNeedPayReason: String = ""
    /**
     * The reason is stored before the bump, so an observer reacting to the new tick reads this
     * call's reason.
     */
    fun notifyNeedPay(reason: String = "") { lastNeedPayReason = reason; _needPayTick.value += 1 }

    private val _logoutTick = mutableStateOf(0)
    val logoutTick: Int get() = _logoutTick.value
    fun notifyLogout() { _logoutTick.value += 1 }

    private val _openChatTick = mutableStateOf(0)
    val openChatTick: Int get() = _openChatTick.value
    private var pendingPeerId: Int = 0
    fun openChat(peerId: Int) {
        // Zero or negative ids are ignored, and no tick is raised.
        if (peerId <= 0) return
        pendingPeerId = peerId
        _openChatTick.value += 1
    }
    /**
     * Returns the stored id and resets it to 0, so a second call returns 0 until openChat runs
     * again.
     */
    fun consumePendingPeer(): Int { val p = pendingPeerId; pendingPeerId = 0; return p }
    fun getPendingPeerId(): Int = pendingPeerId
}
