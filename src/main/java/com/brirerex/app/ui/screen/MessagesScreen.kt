package com.brirerex.app.ui.screen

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.Session
import com.brirerex.app.data.SiteConfigStore
import com.brirerex.app.data.model.CommentNoticeItem
import com.brirerex.app.data.model.ConversationItem
import com.brirerex.app.data.model.LikeNoticeItem
import com.brirerex.app.data.model.NoticeItem
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.component.Img
import com.brirerex.app.ui.component.mediaUrl
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

// 消息 Tab：会话 / 点赞 / 评论 / 通知四栏；会话打开单聊，点赞与评论打开帖子。
// 顶部两个入口：公共聊天室与「屿」。
@Composable
fun MessagesScreen(
    onOpenChat: (Int) -> Unit,
    onOpenPost: (Int) -> Unit,
    onOpenRooms: () -> Unit = {},
    onOpenCompanion: () -> Unit = {},
) {
    val tab = remember { mutableStateOf("chat") }
    val sessions = remember { mutableStateOf(listOf<ConversationItem>()) }
    val likes = remember { mutableStateOf(listOf<LikeNoticeItem>()) }
    val comments = remember { mutableStateOf(listOf<CommentNoticeItem>()) }
    val notices = remember { mutableStateOf(listOf<NoticeItem>()) }
    val loading = remember { mutableStateOf(false) }

    // Each tab loads when it is shown; a failed load keeps what was there.
    LaunchedEffect(tab.value) {
        loading.value = true
        runCatching {
            when (tab.value) {
                "chat" -> ApiProvider.api.messageChat(token = Session.token).data?.let { sessions.value = it.list }
                "like" -> ApiProvider.api.messageLike(token = Session.token).data?.let { likes.value = it.list }
                "comment" -> ApiProvider.api.messageComment(token = Session.token).data?.let { comments.value = it.list }
                else -> ApiProvider.api.messageNotice(token = Session.token).data?.let { notices.value = it.list }
            }
        }
        loading.value = false
    }
    LaunchedEffect(Unit) { SiteConfigStore.refresh() }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().height(52.dp).background(cardSurface).padding(horizontal = SPACE_H), verticalAlignment = Alignment.CenterVertically) {
            Text("消息", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        EntryRow("聊", SiteConfigStore.chatHallTitle, "和大家一起聊", onOpenRooms)
        EntryRow("屿", "屿 · 情感陪伴", "随时在，只听着，不评判", onOpenCompanion)
        Row(Modifier.fillMaxWidth().background(cardSurface).padding(horizontal = SPACE_H, vertical = 10.dp)) {
            listOf("chat" to "会话", "like" to "点赞", "comment" to "评论", "notice" to "通知").forEach { (k, label) ->
                Text(
                    label,
                    color = if (tab.value == k) amber else textSub,
                    fontSize = 14.sp,
                    fontWeight = if (tab.value == k) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { tab.value = k }.padding(end = 22.dp),
                )
            }
        }
        val empty = when (tab.value) {
            "chat" -> sessions.value.isEmpty()
            "like" -> likes.value.isEmpty()
            "comment" -> comments.value.isEmpty()
            else -> notices.value.isEmpty()
        }
        if (empty) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (loading.value) "加载中…" else "暂时没有消息", color = textSub, fontSize = 13.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                when (tab.value) {
                    "chat" -> items(sessions.value.size, key = { sessions.value[it].convId }, itemContent = conversationItemContent(sessions.value, onOpenChat))
                    "like" -> items(likes.value, key = { it.id }) { l ->
                        NoticeLine(l.likerName.ifBlank { "有人" } + " 赞了你的帖子", l.postTitle, l.timeAgo) { onOpenPost(l.postId) }
                    }
                    "comment" -> items(comments.value, key = { it.id }) { c ->
                        NoticeLine(c.author.ifBlank { "有人" } + " 评论：" + c.content, c.postTitle, c.timeAgo) { onOpenPost(c.postId) }
                    }
                    else -> items(notices.value.size, key = { notices.value[it].id }, itemContent = noticeItemContent(notices.value))
                }
            }
        }
    }
}

@Composable
private fun EntryRow(mark: String, title: String, sub: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardSurface).clickable(onClick = onClick).padding(horizontal = SPACE_H, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(brandSoft), contentAlignment = Alignment.Center) {
            Text(mark, color = amber, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = textSub, fontSize = 11.5.sp)
        }
        Text("›", color = textSub, fontSize = 16.sp)
    }
}

@Composable
internal fun SessionRow(item: ConversationItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = SPACE_H, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.peer.avatar.isBlank()) {
            Box(Modifier.size(46.dp).clip(CircleShape).background(stroke), contentAlignment = Alignment.Center) {
                Text(item.peer.name.take(1).ifBlank { "圈" }, color = textSub, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Img(mediaUrl(item.peer.avatar), Modifier.size(46.dp).clip(CircleShape))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.peer.name, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(item.lastMessage?.content.orEmpty(), color = textSub, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(item.lastMessage?.timeAgo.orEmpty(), color = textSub, fontSize = 11.sp)
            if (item.unread > 0) {
                Spacer(Modifier.height(4.dp))
                Box(Modifier.clip(CircleShape).background(Color(0xFFE5484D)).padding(horizontal = 6.dp, vertical = 1.dp)) {
                    Text("${item.unread}", color = Color.White, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
internal fun NoticeRow(item: NoticeItem) {
    NoticeLine(item.text, "", item.timeAgo, null)
}

@Composable
private fun NoticeLine(text: String, sub: String, time: String, onClick: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = SPACE_H, vertical = 12.dp),
    ) {
        Text(text, color = textMain, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (sub.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(sub, color = textSub, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(3.dp))
        Text(time, color = textSub, fontSize = 11.sp)
    }
}
