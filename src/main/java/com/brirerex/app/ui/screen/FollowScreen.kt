/*
 * Shows one of two lists, users this account follows or users following it, fetched from the API
 * with the session token, and lets the user follow or unfollow each row. FollowScreen owns all
 * state. Changing seg makes LaunchedEffect call load, which cancels any earlier request before
 * starting the new one. toggleFollow lets only one follow request run at a time, tracked by
 * busyId, and on success swaps in a copy of the matching row with the server's following flag.
 * UserRow draws one row with its follow button, and Segment draws one of the two tabs.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.UserRow
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.SPACE_XL
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The screen decides what to show by checking loading first, then loadError, then an empty list,
 * so the spinner replaces the list completely while a request runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowScreen(onBack: () -> Unit, onOpenUser: (Int) -> Unit = {}) {
    // This value is sent as the list type to followList. The segment buttons only ever set
    // "following" or "followers".
    var seg by remember { mutableStateOf("following") }
    var users by remember { mutableStateOf<List<UserRow>>(emptyList()) }
    // The first value is the following count and the second is the followers count. They change
    // only on a successful load, so after a failure the title keeps the last good numbers.
    var counts by remember { mutableStateOf(Pair(0, 0)) }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf(false) }
    // Zero means no follow request is running. toggleFollow rejects ids of zero or below, so this
    // marker never matches a real row.
    var busyId by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // The list request in flight. A new load cancels it, so an answer for the other segment that
    // comes last cannot overwrite the list.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    fun load() {
        // The cancel comes before the flags are set and the new job starts, so at most one list
        // request can write state.
        loadJob?.cancel()
        loading = true; loadError = false
        loadJob = scope.launch {
            try {
                val resp = ApiProvider.api.followList(type = seg, token = Session.token)
                val payload = resp.data
                if (resp.success && payload != null) {
                    users = payload.list
                    counts = Pair(payload.counts.following, payload.counts.followers)
                } else { users = emptyList(); loadError = true }
            } catch (e: Exception) {
                // Cancelling the job throws CancellationException, which this block also catches.
                // In that case isActive is false, so a superseded request neither clears the list
                // nor shows the error view over the newer load.
                if (isActive) { users = emptyList(); loadError = true }
            } finally {
                // A cancelled job leaves loading alone, so it cannot hide the spinner that belongs
                // to the request replacing it.
                if (isActive) loading = false
            }
        }
    }

    fun toggleFollow(row: UserRow) {
        // While any toggle is pending, every other row's follow tap is ignored here, even though
        // only the busy row's button is disabled.
        if (busyId != 0 || row.id <= 0) return
        busyId = row.id
        scope.launch {
            try {
                val resp = ApiProvider.api.followToggle(userId = row.id)
                val res = resp.data
                // Rows are matched by id, and only that row's isFollowing changes. The counts in
                // the title are not refreshed until the next load.
                if (resp.success && res != null) users = users.map { if (it.id == row.id) it.copy(isFollowing = res.following) else it }
            } catch (e: Exception) {
                // a failed toggle leaves the list unchanged
            } finally {
                // busyId is reset in finally, so the buttons unlock whether the request succeeded,
                // failed, or threw.
                busyId = 0
            }
        }
    }

    // This runs on first composition and again each time seg changes. Tapping the segment that is
    // already selected assigns the same value, so it does not reload.
    LaunchedEffect(seg) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${counts.first} 关注 · ${counts.second} 粉丝", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg),
            )
        },
        containerColor = pageBg,
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad)) {
            // 分段
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = SPACE_H, vertical = 10.dp)) {
                Segment("关注", seg == "following") { seg = "following" }
                Segment("粉丝", seg == "followers") { seg = "followers" }
            }
            HorizontalDivider(color = surfaceMuted, thickness = 0.5.dp)

            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = brandYellow)
                }
                loadError -> Box(Modifier.fillMaxSize().padding(SPACE_XL), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("网络不稳定，点击重试", color = textSub, fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        // Retry calls load for the current seg, which goes through the same
                        // cancel-and-restart path as switching segments.
                        TextButton(onClick = { load() }) { Text("重试", color = brandYellow) }
                    }
                }
                users.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(if (seg == "following") "还没有关注任何人" else "还没有粉丝", color = textSub, fontSize = 13.sp)
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by id, so the list must not hold two users with the same id.
                    // Compose rejects duplicate keys in a lazy list.
                    items(users, key = { it.id }) { row ->
                        UserRow(row, onClick = { onOpenUser(row.id) }, onFollowClick = { toggleFollow(it) }, busy = busyId == row.id)
                    }
                    // Adds empty space after the last row at the end of the list.
                    item { Spacer(Modifier.height(40.dp)) }
                }
            }
        }
    }
}

@Composable
internal fun UserRow(row: UserRow, onClick: () -> Unit, onFollowClick: (UserRow) -> Unit, busy: Boolean) {
    // The key includes isFollowing, so when toggleFollow swaps in a copy with a new flag, this
    // state is recreated from the new value and the button updates.
    val followed by remember(row.id, row.isFollowing) { mutableStateOf(row.isFollowing) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = { onClick() }).padding(horizontal = SPACE_H, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank avatar gets a round placeholder showing the first character of the nickname. An
        // empty nickname leaves the placeholder without text.
        if (row.avatar.isBlank()) {
            Box(modifier = Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)).background(brandYellow),
                contentAlignment = Alignment.Center) {
                Text(row.nickname.take(1), color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            AsyncImage(model = row.avatar, contentDescription = null,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(24.dp)), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(row.nickname, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // A blank bio shows fixed filler text. maxLines = 1 keeps each row one line high
            // whatever the bio length.
            Text(if (row.bio.isBlank()) "这个人很懒，什么都没写" else row.bio, color = textSub, fontSize = 13.sp, maxLines = 1)
        }
        // While busy, the button shows dots and ignores taps. Its colours still follow the current
        // followed value.
        Box(
            modifier = Modifier.clickable(enabled = !busy) { onFollowClick(row) }
                .clip(RoundedCornerShape(16.dp))
                .background(if (followed) surfaceMuted else brandYellow)
                .padding(horizontal = 16.dp, vertical = 7.dp),
        ) { Text(if (busy) "···" else if (followed) "已关注" else "关注", color = if (followed) textSub else textMain, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
    ListDivider(indent = SPACE_H)
}

/** 分段按钮：关注 / 粉丝，选中态高亮。 */
@Composable
private fun RowScope.Segment(label: String, selected: Boolean, onClick: () -> Unit) {
    // weight(1f) gives each of the two segments half of the row's width.
    Box(
        modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
            .background(if (selected) brandYellow else surfaceMuted)
            .clickable { onClick() }.padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) textMain else textSub, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}
