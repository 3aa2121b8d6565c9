package com.brirerex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.notify.HuiyuNotifier

/** 轮询间隔：底栏未读角标与后台新消息提醒共用。 */
const val UNREAD_POLL_MS = 5_000L

/**
 * 拉一次会话列表的未读总数写进底栏角标；应用不在前台且未读比上次多时，为最新一条有未读的会话弹通知。
 */
suspend fun pollUnread(context: Context, msgBadge: MutableState<Int>, background: Boolean) {
    val r = runCatching { ApiProvider.api.messageChat(token = Session.token) }.getOrNull() ?: return
    val data = r.data ?: return
    if (!r.success) return
    if (background && data.unread > msgBadge.value) {
        data.list.firstOrNull { it.unread > 0 }?.let { c ->
            HuiyuNotifier.showMessage(context, c.peer.peerId, c.peer.name, c.lastMessage?.content.orEmpty(), data.unread)
        }
    }
    msgBadge.value = data.unread
}
