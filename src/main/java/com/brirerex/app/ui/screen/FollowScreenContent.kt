/*
 * Shows a two-tab list of followed users or followers, with all state owned by the caller. The
 * tabs write seg, and the list reads users and loading to decide whether to show an empty or
 * failure hint, user rows, or a spinner. A follow tap launches a toggle request in the given scope
 * and patches the matching entry in users. busyId allows only one toggle to run at a time.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.UserRow
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FollowScreenContent(padding: PaddingValues, onOpenUser: (Int) -> Unit, scope: CoroutineScope, seg: MutableState<String>, users: MutableState<List<UserRow>>, loading: MutableState<Boolean>, failed: MutableState<Boolean>, busyId: MutableState<Int?>) {
    Column(Modifier.padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // Each pair maps the value stored in seg to its tab label. Tapping a tab only changes
            // seg, so any reload for the new tab has to be triggered by whoever observes seg.
            listOf("following" to "关注", "followers" to "粉丝").forEach { (value, label) ->
                val selected = seg.value == value
                Text(label, modifier = Modifier.clickable { seg.value = value }, color = if (selected) amber else textSub, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            }
        }
        HorizontalDivider(color = lightDivider)
        LazyColumn(Modifier.fillMaxSize().padding(vertical = 8.dp), contentPadding = PaddingValues(0.dp)) {
            // The hint appears only when the list is empty and nothing is loading. While an empty
            // list is loading, only the spinner item shows.
            if (users.value.isEmpty() && !loading.value) item { FollowEmptyItem(failed, seg) }
            items(users.value) { user -> FollowUserItem(user, onOpenUser, scope, busyId, users) }
            // The spinner goes after any existing rows, so they stay visible during a load.
            if (loading.value) item { FollowLoadingItem() }
        }
    }
}

/** 空态 / 失败态提示。 */
@Composable
private fun FollowEmptyItem(failed: MutableState<Boolean>, seg: MutableState<String>) {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        // failed takes priority over the tab text. Any seg value other than "following" gets the
        // no-followers text.
        Text(if (failed.value) "网络不稳定，请稍后重试" else if (seg.value == "following") "还没有关注任何人" else "还没有粉丝", color = textSub, fontSize = 13.sp)
    }
}

/** 用户行：点击进资料页，按钮关注 / 取消关注；busyId 为进行中的那一行，同一时间只切换一行。 */
@Composable
private fun FollowUserItem(user: UserRow, onOpenUser: (Int) -> Unit, scope: CoroutineScope, busyId: MutableState<Int?>, users: MutableState<List<UserRow>>) {
    // The row's busy flag is true only when busyId equals this user's id. Taps are ignored while
    // any toggle is in flight or when the id is zero or negative.
    UserRow(user, onClick = { onOpenUser(user.id) }, onFollowClick = { row ->
        if (busyId.value == null && row.id > 0) {
            busyId.value = row.id
            scope.launch {
                try {
                    val resp = ApiProvider.api.followToggle(userId = row.id)
                    val res = resp.data
                    // Only the row with the matching id gets the server's following value. If
                    // success is false or data is null, the list stays unchanged.
                    if (resp.success && res != null) users.value = users.value.map { if (it.id == row.id) it.copy(isFollowing = res.following) else it }
                } catch (e: Exception) {
                } finally {
                    // busyId is reset here even when the call throws, so follow buttons are
                    // unlocked again after any outcome.
                    busyId.value = null
                }
            }
        }
    }, busy = busyId.value == user.id)
}

/** 加载中行。 */
@Composable
private fun FollowLoadingItem() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = brandYellow)
    }
}
