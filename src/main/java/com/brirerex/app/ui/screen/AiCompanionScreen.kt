/*
 * Runs a chat screen with the companion "屿". On first composition it loads earlier messages, then
 * shows a spinner, a starter or retry panel, or a scrolling message list, depending on state. All
 * state lives in remembered MutableStates inside AiCompanionScreen. The local load and send
 * functions launch coroutines on the remembered scope and write their results back into that
 * state, which drives recomposition. StarterHints, CompanionBubble and TypingBubble are stateless
 * and are fed from that state. Clearing goes through a confirmation dialog that hands the message
 * state to clearCompanionMessages.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.data.model.V1CompanionMsg
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

import kotlinx.coroutines.launch

// AiCompanionScreen —— 情感陪伴 AI「屿」对话页，以纯 Compose 构建。
// 加载历史对话 / 发消息拿 AI 回复；清空对话走 AlertDialog 确认。
@Composable
fun AiCompanionScreen(
    onBack: () -> Unit,
) {
    // msgs is the one source for the list, the empty-state branch and whether the clear button
    // shows. Every write assigns a new list (msgs.value + x) instead of changing the old one, so
    // the state change is seen and the screen recomposes.
    val msgs = remember { mutableStateOf(emptyList<V1CompanionMsg>()) }
    val input = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // sending makes send() return early and disables the send button, so only one request from
    // this screen is in flight at a time. It also adds the TypingBubble row at the end of the
    // list.
    val sending = remember { mutableStateOf(false) }
    // failed only changes what StarterHints shows, so it matters only while msgs is empty.
    val failed = remember { mutableStateOf(false) }
    val showClear = remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // Resets failed before the request so that a retry takes away the old error text while
    // loading. On success the server list replaces msgs as a whole. On failure msgs is left as it
    // was.
    fun load() {
        loading.value = true; failed.value = false
        scope.launch {
            val r = V1Call.run { loadCompanionHistory() }
            loading.value = false
            // A successful result whose data or list is null becomes an empty list. That shows the
            // normal starter hints, not the failure text.
            if (r.ok) msgs.value = r.data?.list ?: emptyList()
            else failed.value = true
        }
    }

    // Adds the user's message to the list before the network call, then always adds exactly one
    // assistant bubble when the call returns: the real reply or a local apology.
    fun send(text: String) {
        val t = text.trim()
        // Input that is blank after trimming, such as "   ", is dropped. A call made while an
        // earlier reply is still pending is dropped too.
        if (t.isEmpty() || sending.value) return
        // The local user message uses id -1 and is never swapped for a server copy. The local
        // apology uses -2, so ids can repeat in the list.
        msgs.value = msgs.value + V1CompanionMsg(id = -1, role = "user", content = t)
        input.value = ""
        sending.value = true
        scope.launch {
            // Passes both a text call and a get call to runWithFallback. Afterwards only
            // r.data?.reply and r.msg are read.
            val r = V1Call.runWithFallback({ sendCompanionText(t) }, { sendCompanionGet(t) })
            sending.value = false
            // With no reply in the result, a local assistant bubble is built instead. r.msg is
            // shown in brackets only when it is not blank.
            val reply = r.data?.reply ?: V1CompanionMsg(
                id = -2, role = "assistant", content = if (r.msg.isNotBlank()) "刚才没接上（${r.msg}），你再说一次好吗？" else "刚才没接上，你再说一次好吗？",
            )
            // msgs.value is read again after the suspension, so the reply is added to the list as
            // it is now, not to a copy taken before the request.
            msgs.value = msgs.value + reply
        }
    }

    // 首次进入时加载历史对话
    LaunchedEffect(Unit) { load() }
    // 消息数或发送状态变化时滚到底部
    LaunchedEffect(msgs.value.size, sending.value) {
        // The item count includes the typing row while sending. For example, 5 messages while
        // sending gives 6 items, and the list scrolls to index 5, the TypingBubble. After the
        // reply there are 6 messages and no typing row, so index 5 is now the reply. runCatching
        // stops an exception from the scroll from leaving the effect.
        val last = msgs.value.size + if (sending.value) 1 else 0
        if (last > 0) runCatching { listState.animateScrollToItem(last - 1) }
    }

    // The order is top bar, divider, notice strip, weighted message area, then input row.
    // weight(1f) on the message Box gives it the height left over, which keeps the input row at
    // the bottom.
    Column(
        modifier = Modifier.fillMaxSize().background(pageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // topbar
        Row(modifier = Modifier.fillMaxWidth().height(56.dp).background(cardSurface), verticalAlignment = Alignment.CenterVertically) {
            // A 44dp-wide tap target at full bar height, larger than the 22dp icon.
            Box(modifier = Modifier.width(44.dp).fillMaxHeight().clickable { onBack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = textMain)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("屿 · 情感陪伴", color = textMain, fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(1.dp))
                Text("随时在，只听着，不评判", color = Color(0xFF98A0AA), fontSize = 11.sp)
            }
            // The clear action is shown only when there is something to clear.
            if (msgs.value.isNotEmpty()) {
                Text(
                    "清空",
                    modifier = Modifier.clickable { showClear.value = true }.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = textSub, fontSize = 12.5.sp,
                )
            }
        }
        // 分隔
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(lightDivider))
        // 免责提示条
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF8E1))
                .padding(horizontal = SPACE_H, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text("·", color = Color(0xFF8A6516), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            Text(
                "内容仅你与「屿」可见；不做心理诊断，情绪危机请拨打 400-161-9995。",
                color = Color(0xFF8A6516), fontSize = 11.sp, lineHeight = 16.sp,
            )
        }

        // 消息体
        Box(modifier = Modifier.weight(1f)) {
            when {
                // The order of the branches matters. An empty list during loading shows the
                // spinner, not the starter hints. A reload while messages are shown keeps the list
                // on screen.
                loading.value && msgs.value.isEmpty() ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(24.dp), color = amber, strokeWidth = 2.dp)
                    }
                msgs.value.isEmpty() ->
                    // 空状态
                    StarterHints(failed.value, onRetry = { load() }, onPick = { send(it) })
                else -> {
                    // 消息列表
                    val list = msgs.value
                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = SPACE_H, vertical = 14.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // No key is given, so items are known by position. This is why the
                        // repeated -1 and -2 ids do no harm.
                        itemsIndexed(list) { _, msg -> CompanionBubble(msg) }
                        // The typing row is the last item, which matches the +1 in the scroll
                        // effect.
                        if (sending.value) item { TypingBubble() }
                    }
                }
            }
        }

        // 底部输入区
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardSurface)
                .padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 22.dp)
                .imePadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(19.dp)).background(surfaceMuted).padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // An edit that would make the text longer than 600 characters is thrown away as a
                // whole, not cut. For example, a paste that would bring the text to 610 characters
                // leaves the input unchanged.
                androidx.compose.foundation.text.BasicTextField(
                    value = input.value,
                    onValueChange = { if (it.length <= 600) input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = textMain, fontSize = 14.sp),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (input.value.isEmpty()) Text("说点什么…", color = Color(0xFF9AA0A8), fontSize = 14.sp)
                        inner()
                    },
                )
            }
            Spacer(Modifier.width(9.dp))
            // canSend matches the guard in send(), so the button's enabled state and colour agree
            // with whether a tap would do anything.
            val canSend = !sending.value && input.value.isNotBlank()
            Box(
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(50)).background(if (canSend) brandYellow else stroke)
                    .clickable(enabled = canSend) { send(input.value) },
                contentAlignment = Alignment.Center,
            ) {
                // While a reply is pending, the send icon is replaced by a small spinner.
                if (sending.value)
                    androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(14.dp), color = amber, strokeWidth = 1.6.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, "发送", modifier = Modifier.size(16.dp), tint = textMain)
            }
        }
    }

    // 清空确认弹窗
    if (showClear.value) {
        // Confirming first closes the dialog, then launches clearCompanionMessages with the msgs
        // state holder itself rather than its list. Whatever it writes therefore lands in the same
        // state this screen reads.
        AlertDialog(
            onDismissRequest = { showClear.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showClear.value = false
                    scope.launch { clearCompanionMessages(msgs) }
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { showClear.value = false }) { Text("取消") } },
            title = { Text("清空对话？") },
            text = { Text("清空后历史对话不可恢复。") },
            containerColor = cardSurface,
        )
    }
}

// 无消息时的引导；读取失败时每条提示都变成重新加载
@Composable
private fun StarterHints(failed: Boolean, onRetry: () -> Unit, onPick: (String) -> Unit) {
    // Four fixed opening lines. Picking one sends it straight through send(), the same path as
    // typed input.
    val starters = listOf(
        "最近有点累，但说不上为什么",
        "有件事憋了很久，不知道跟谁说",
        "我和一个人的关系让我很困扰",
        "今晚就是睡不着，想找人说说话",
    )
    Box(modifier = Modifier.fillMaxSize().padding(horizontal = SPACE_H), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(58.dp).clip(RoundedCornerShape(18.dp)).background(brandSoft),
                contentAlignment = Alignment.Center,
            ) { Text("屿", color = amber, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold) }
            Spacer(Modifier.height(14.dp))
            Text("今天想聊点什么？", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                if (failed) "对话读取失败，点下面重试" else "说给我听就好，不用组织语言",
                color = textSub, fontSize = 12.5.sp,
            )
            Spacer(Modifier.height(20.dp))
            // When loading failed, every row becomes a "重新加载" entry that calls onRetry. That gives
            // four identical retry rows instead of one.
            starters.forEach { s ->
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(cardSurface)
                        .clickable { if (failed) onRetry() else onPick(s) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The row text follows the same failed flag as the click action, so the label
                    // always matches what a tap does.
                    Text(if (failed) "重新加载" else s, color = textMain, fontSize = 13.5.sp)
                }
                Spacer(Modifier.height(9.dp))
            }
        }
    }
}

/**
 * Both bubble kinds are capped at 262dp wide. The smaller 5dp corner sits at the bottom on the
 * side of the speaker: bottom-end for the user, bottom-start next to the avatar for the assistant.
 * It is internal, so other screens in the module can reuse it.
 */
@Composable
internal fun CompanionBubble(msg: V1CompanionMsg) {
    // isMe puts the bubble on the right in brandYellow. Every other message gets the avatar and
    // sits on the left.
    if (msg.isMe) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .widthIn(max = 262.dp)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 5.dp))
                    .background(brandYellow)
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(msg.content, color = textMain, fontSize = 15.sp, lineHeight = 22.sp) }
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(brandSoft),
                contentAlignment = Alignment.Center,
            ) { Text("屿", color = amber, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
            Spacer(Modifier.width(9.dp))
            Box(
                modifier = Modifier
                    .widthIn(max = 262.dp)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 5.dp))
                    .background(cardSurface)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) { Text(msg.content, color = textMain, fontSize = 15.sp, lineHeight = 23.sp) }
        }
    }
}

/**
 * Copies the assistant bubble's avatar, spacing and corner shape so the pending reply looks like
 * the bubble that will replace it. It has no width cap because its text is fixed and short.
 */
@Composable
private fun TypingBubble() {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(28.dp).clip(RoundedCornerShape(50)).background(brandSoft), contentAlignment = Alignment.Center) {
            Text("屿", color = amber, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(9.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 5.dp))
                .background(cardSurface)
                .padding(horizontal = 13.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) { Text("正在回应…", color = textSub, fontSize = 13.sp) }
    }
}
