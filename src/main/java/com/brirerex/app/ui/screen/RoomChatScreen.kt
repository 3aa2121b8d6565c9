/*
 * Shows one chat room: its name and intro, an intro editor for users the server allows, the
 * message list and a send bar. Messages arrive only by polling. Each poll asks for messages after
 * the highest id seen so far, appends the ones with a larger id, and moves since forward. One
 * effect loads the room details. A second polls every three seconds for as long as it stays
 * active. A third scrolls to the newest message whenever the message count changes. Sending a
 * message triggers a poll instead of adding the text locally, so the sent line appears once the
 * server returns it.
 */
package com.brirerex.app.ui.screen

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.RoomMsg
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 聊天室：顶部名称与介绍（可编辑时点“编辑”），消息按上次最大 id 轮询新消息，底部发送。
@Composable
fun RoomChatScreen(roomId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val name = remember { mutableStateOf("") }
    val intro = remember { mutableStateOf("") }
    val canEditIntro = remember { mutableStateOf(false) }
    val introEditing = remember { mutableStateOf(false) }
    val introDraft = remember { mutableStateOf("") }
    val introSaving = remember { mutableStateOf(false) }
    val msgs = remember { mutableStateOf(listOf<RoomMsg>()) }
    // The highest message id appended so far. It is 0 until the first messages arrive and is
    // passed to every poll request.
    val since = remember { mutableIntStateOf(0) }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Fetches what came after the last id seen and appends it.
    suspend fun poll() {
        val r = V1Call.run { loadRoomMessages(roomId, since.intValue) }
        if (!r.ok) return
        // list and fresh are merged, then filtered to ids above since, deduplicated by id and
        // sorted. For example, since 10 with list [9, 11] and fresh [11, 12] gives [11, 12].
        val got = ((r.data?.list ?: emptyList()) + (r.data?.fresh ?: emptyList()))
            .filter { it.id > since.intValue }.distinctBy { it.id }.sortedBy { it.id }
        if (got.isNotEmpty()) {
            msgs.value = msgs.value + got
            // The batch is sorted, so its last id is its largest one, e.g. 12 in the case above.
            since.intValue = got.last().id
        }
    }

    // Details load once per roomId. On failure, name and intro stay blank and the edit link stays
    // hidden, and the header shows the generic title.
    LaunchedEffect(roomId) {
        val d = V1Call.run { ApiProvider.apiV1.roomDetail(roomId) }
        if (d.ok) {
            name.value = d.data?.room?.name.orEmpty()
            intro.value = d.data?.room?.intro.orEmpty()
            canEditIntro.value = d.data?.canEditIntro ?: false
        }
    }
    // Loops until the effect is cancelled, which happens when the screen leaves or roomId changes.
    // The first poll runs at once, and each later poll starts 3000 ms after the previous one
    // finishes.
    LaunchedEffect(roomId) {
        while (true) {
            poll()
            delay(3000)
        }
    }
    // Keyed on the list size, so it runs after every append. runCatching discards any failure of
    // the scroll call.
    LaunchedEffect(msgs.value.size) {
        if (msgs.value.isNotEmpty()) runCatching { listState.scrollToItem(msgs.value.size - 1) }
    }

    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(56.dp).background(cardSurface), verticalAlignment = Alignment.CenterVertically) {
                PublicChatBackButton(onBack)
                Text(name.value.ifBlank { "聊天室" }, color = textMain, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The edit link is hidden while the editor is open.
                if (canEditIntro.value && !introEditing.value) {
                    Text(
                        "编辑介绍",
                        color = amber,
                        fontSize = 12.5.sp,
                        modifier = Modifier.clickable { introDraft.value = intro.value; introEditing.value = true }.padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
            if (introEditing.value) {
                Column(Modifier.fillMaxWidth().background(cardSurface).padding(horizontal = SPACE_H, vertical = 8.dp)) {
                    OutlinedTextField(introDraft.value, { introDraft.value = it }, label = { Text("聊天室介绍") }, modifier = Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        Text("取消", color = textSub, fontSize = 13.sp, modifier = Modifier.clickable { introEditing.value = false }.padding(10.dp))
                        Text(
                            "保存",
                            color = amber,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable(enabled = !introSaving.value) {
                                // The click is disabled while introSaving is true, and the flag is
                                // set before the launch, so a second tap during the save does
                                // nothing. saveGroupIntro receives the draft, intro, saving and
                                // editing holders.
                                introSaving.value = true
                                scope.launch { saveGroupIntro(snackbar, roomId, introDraft, introSaving, intro, introEditing) }
                            }.padding(10.dp),
                        )
                    }
                }
            } else if (intro.value.isNotBlank()) {
                // The intro line shows only when the editor is closed and the intro is not blank.
                Text(intro.value, color = textSub, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(cardSurface).padding(horizontal = SPACE_H, vertical = 6.dp))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(lightDivider))

            Box(Modifier.weight(1f)) {
                // An empty list shows a prompt instead of the LazyColumn. The scroll state is
                // attached only once messages exist.
                if (msgs.value.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("还没有人说话，来打个招呼", color = textSub, fontSize = 13.sp)
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = SPACE_H, vertical = 12.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Rows are keyed by message id.
                        items(msgs.value, key = { it.id }) { m -> RoomMsgRow(m) }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().background(cardSurface).padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 22.dp).imePadding(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(19.dp)).background(surfaceMuted).padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicTextField(
                        value = input.value,
                        onValueChange = { input.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(color = textMain, fontSize = 14.sp),
                        decorationBox = { inner ->
                            if (input.value.isEmpty()) Text("说点什么…", color = Color(0xFF9AA0A8), fontSize = 14.sp)
                            inner()
                        },
                    )
                }
                Spacer(Modifier.width(9.dp))
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(brandYellow).clickable {
                        // Trimmed text that is empty is ignored. The field is cleared before the
                        // request is sent, and a failed send only shows a snackbar with the server
                        // message or a generic text.
                        val t = input.value.trim()
                        if (t.isNotEmpty()) {
                            input.value = ""
                            scope.launch {
                                val r = V1Call.run { sendRoomMessage(roomId, t) }
                                // On success, the new message is fetched by poll instead of being
                                // appended here.
                                if (r.ok) poll() else snackbar.showSnackbar(r.msg.ifBlank { "发送失败" })
                            }
                        }
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, "发送", modifier = Modifier.size(16.dp), tint = textMain)
                }
            }
        }
        // The snackbar is lifted 80 dp off the bottom of the screen.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }
}

/**
 * Own messages align to the end side in brand yellow with no sender name. Other messages align to
 * the start side on the card colour, under the sender's name. Every bubble is capped at 262 dp
 * wide.
 */
@Composable
private fun RoomMsgRow(m: RoomMsg) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        if (!m.mine) Text(m.name, color = textSub, fontSize = 11.sp)
        Spacer(Modifier.height(3.dp))
        Box(
            Modifier.widthIn(max = 262.dp).clip(RoundedCornerShape(14.dp)).background(if (m.mine) brandYellow else cardSurface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) { Text(m.content, color = textMain, fontSize = 14.5.sp) }
    }
}
