/*
 * Shows the public chat rooms in two tabs, all rooms and the user's own rooms, with a panel for
 * requesting a new room and a tap-to-join flow. PublicChatScreen creates every piece of screen
 * state as a remembered MutableState: the tab, the loading flag, both room lists, the id of the
 * room being joined and whether the panel is visible. It passes these holders down, so the create
 * panel, the list content and the join and load helpers all read and write the same state.
 * publicChatScreenLoad fills both lists from one request. publicChatScreenEnter joins a room,
 * opens it on success and then reloads.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.SiteConfigStore
import com.brirerex.app.data.model.V1Room
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 公共聊天室列表：全部 / 我的两栏，右上角申请创建；点一行先加入再进入该聊天室。
@Composable
fun PublicChatScreen(onBack: () -> Unit, onOpenRoom: (Int, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab keys are the literal strings "all" and "mine". Any value other than "mine" selects the
    // full room list below.
    val tab = remember { mutableStateOf("all") }
    val loading = remember { mutableStateOf(false) }
    val rooms = remember { mutableStateOf(listOf<V1Room>()) }
    val mine = remember { mutableStateOf(listOf<V1Room>()) }
    // Holds the id of the room whose join request is in flight, or null when none is.
    // publicChatScreenEnter uses it to allow only one join at a time, and the tapped row can show
    // a spinner while it is set.
    val joining = remember { mutableStateOf<Int?>(null) }
    val showCreate = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition, not on recomposition.
    // publicChatScreenLoad only launches a coroutine and returns, so the site config refresh does
    // not wait for the room request.
    LaunchedEffect(Unit) {
        publicChatScreenLoad(scope, loading, rooms, mine)
        SiteConfigStore.refresh()
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().height(56.dp).background(cardSurface), verticalAlignment = Alignment.CenterVertically) {
            PublicChatBackButton(onBack)
            Text(SiteConfigStore.chatHallTitle, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            PublicChatCreateButton(showCreate)
        }
        // The panel sits between the header and the tabs, and it composes nothing while showCreate
        // is false.
        CreateRoomPanel(showCreate, context, tab, scope, loading, rooms, mine)
        Row(Modifier.fillMaxWidth().background(cardSurface).padding(horizontal = SPACE_H, vertical = 8.dp)) {
            listOf("all" to "全部", "mine" to "我的").forEach { (k, label) ->
                Text(
                    label,
                    color = if (tab.value == k) amber else textSub,
                    fontSize = 14.sp,
                    fontWeight = if (tab.value == k) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { tab.value = k }.padding(end = 20.dp),
                )
            }
        }
        val list = if (tab.value == "mine") mine.value else rooms.value
        // The spinner replaces the list only while the selected list is still empty. A reload over
        // rooms already shown keeps the rows on screen and shows no spinner.
        if (loading.value && list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = amber, strokeWidth = 2.dp)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                content = PublicChatRoomList(list, tab, context, onOpenRoom, scope, joining, loading, rooms, mine),
            )
        }
    }
}

// 申请创建：名称与介绍，提交后等待官方审核。
@Composable
private fun CreateRoomPanel(
    showCreate: MutableState<Boolean>,
    context: Context,
    tab: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rooms: MutableState<List<V1Room>>,
    mine: MutableState<List<V1Room>>,
) {
    // name and intro are remembered inside this branch, so closing the panel drops them and
    // reopening it starts with empty fields.
    if (showCreate.value) {
        val name = remember { mutableStateOf("") }
        val intro = remember { mutableStateOf("") }
        Column(Modifier.fillMaxWidth().background(cardSurface).padding(horizontal = SPACE_H, vertical = 10.dp)) {
            Text("创建公共聊天室", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(intro.value, { intro.value = it }, label = { Text("介绍") }, modifier = Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { showCreate.value = false }) { Text("取消") }
                // Submit stays disabled until the name has non-blank text. The intro may be left
                // empty.
                TextButton(
                    enabled = name.value.isNotBlank(),
                    onClick = {
                        showCreate.value = false
                        scope.launch { submitRoomRequest(context, name.value.trim(), intro.value.trim(), tab, scope, loading, rooms, mine) }
                    },
                ) { Text("提交") }
            }
        }
    }
}

// 列表内容：空列表给一句提示，否则每个聊天室一行。
internal fun publicChatRoomListContent(
    roomList: List<V1Room>,
    tab: MutableState<String>,
    context: Context,
    onOpenRoom: (Int, String) -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Int?>,
    loading: MutableState<Boolean>,
    rooms: MutableState<List<V1Room>>,
    mine: MutableState<List<V1Room>>,
    listScope: LazyListScope,
) {
    // An empty list yields one placeholder item whose text depends on the current tab, and no room
    // rows.
    if (roomList.isEmpty()) {
        listScope.item {
            Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                Text(if (tab.value == "mine") "你还没有加入聊天室" else "暂时没有开放的聊天室", color = textSub, fontSize = 13.sp)
            }
        }
        return
    }
    // The key and content-type helpers receive the list together with an id selector and a null
    // selector. Item content comes from publicChatItemContent, which is given the same shared
    // state holders as this function.
    listScope.items(
        roomList.size,
        key = PublicChatItemKey({ it.id }, roomList),
        contentType = PublicChatItemContentType({ null }, roomList),
        itemContent = publicChatItemContent(roomList, context, onOpenRoom, scope, joining, loading, rooms, mine),
    )
}

// 点一行：先加入，成功后进入并刷新两栏（“我的”里会多出这一间）。
internal fun publicChatScreenEnter(
    context: Context,
    onOpenRoom: (Int, String) -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Int?>,
    loading: MutableState<Boolean>,
    rooms: MutableState<List<V1Room>>,
    mine: MutableState<List<V1Room>>,
    room: V1Room,
) {
    // A second tap while a join is running is ignored.
    if (joining.value != null) return
    // Set synchronously, before the launch, so any tap that arrives while the request runs hits
    // the guard above.
    joining.value = room.id
    scope.launch {
        val r = V1Call.run { enterRoomRequest(room) }
        // Cleared on both outcomes once run returns, so after a failed join the user can tap again
        // to retry.
        joining.value = null
        if (r.ok) {
            // The room is opened first. Both lists are then reloaded so the joined room appears
            // under the mine tab.
            onOpenRoom(room.id, room.name)
            publicChatScreenLoad(scope, loading, rooms, mine)
        } else {
            // A blank server message falls back to the generic join-failure text.
            Toast.makeText(context, r.msg.ifBlank { "加入失败" }, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Starts a reload without suspending the caller. loading becomes true right away, the request runs
 * in a coroutine on scope, and loading becomes false once the request returns, whatever the
 * result.
 */
internal fun publicChatScreenLoad(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rooms: MutableState<List<V1Room>>,
    mine: MutableState<List<V1Room>>,
) {
    loading.value = true
    scope.launch {
        val r = V1Call.run { loadRoomsRequest() }
        loading.value = false
        // A failed load keeps the lists already shown.
        if (r.ok) {
            // Null data or a null list counts as empty, so a successful response without rooms
            // clears the shown list instead of keeping the old one.
            rooms.value = r.data?.rooms ?: emptyList()
            mine.value = r.data?.mine ?: emptyList()
        }
    }
}

/**
 * Draws one room as a tappable row. On the left is a badge with an initial. In the middle are the
 * name, with a review tag if pending, and a one-line preview. On the right are the member and
 * online counts, or a small spinner while joining is true.
 */
@Composable
internal fun RoomRow(room: V1Room, joining: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardSurface).clickable(onClick = onClick).padding(horizontal = SPACE_H, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(brandSoft), contentAlignment = Alignment.Center) {
            // The badge shows the first character of the name. If that character is blank, a fixed
            // fallback is shown instead, e.g. "Tea" gives "T", while "" or " Tea" gives the
            // fallback.
            Text(room.name.take(1).ifBlank { "聊" }, color = amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false a short name takes only its own width, so the review tag sits
                // right after it. A long name still ellipsizes before the tag.
                Text(room.name, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // A room still under review says so next to its name.
                if (room.status == "pending") {
                    Spacer(Modifier.width(6.dp))
                    Text("审核中", color = amber, fontSize = 10.5.sp)
                }
            }
            Spacer(Modifier.height(3.dp))
            // The preview shows the last message, or the intro when the last message is blank.
            Text(room.lastMessage.ifBlank { room.intro }, color = textSub, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        if (joining) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = amber, strokeWidth = 2.dp)
        } else {
            Text("${room.memberCount}人 · ${room.online}在线", color = textSub, fontSize = 11.sp)
        }
    }
}
