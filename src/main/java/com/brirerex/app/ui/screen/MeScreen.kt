/*
 * Builds the "Me" tab as one scrolling list: the profile header, stats, quick entries, the feature
 * menu, the friend card, the user's posts and the logout row, with plugin slots between the fixed
 * sections. The screen state starts from the cached Session.profile, so the first frame shows the
 * last known data. reload() then refreshes it from the network on first entry and after each
 * publish event. The `loading` flag decides whether the post section shows a spinner, an empty
 * hint or the post rows.
 */
package com.brirerex.app.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.AppBus
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.model.ProfileStats
import com.brirerex.app.data.model.V1Visit
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.gold
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.ui.theme.textThird
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun MeScreen(
    onOpenPost: (Int) -> Unit,
    onLoggedOut: () -> Unit,
    onMyPosts: () -> Unit = {},
    onEditProfile: () -> Unit = {},
    onFollowing: () -> Unit = {},
    onFans: () -> Unit = {},
    onFavorites: () -> Unit = {},
    onHistory: () -> Unit = {},
    onWallet: () -> Unit = {},
    onVip: () -> Unit = {},
    onSettings: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onAbout: () -> Unit = {},
    onHelp: () -> Unit = {},
    onMore: () -> Unit = {},
    onLogin: () -> Unit = {},
    onAlbum: () -> Unit = {},
    onInvite: () -> Unit = {},
    onVerify: () -> Unit = {},
    onAgreement: () -> Unit = {},
    onJoinFriend: () -> Unit = {},
    onQuiz: () -> Unit = {},
    onMessages: () -> Unit = {},
) {
    // Each field is seeded once from the cached profile. remember has no keys, so later changes to
    // Session.profile reach the screen only through reload(), not through recomposition.
    var nickname by remember { mutableStateOf(Session.profile?.nickname ?: "") }
    var avatar by remember { mutableStateOf(Session.profile?.avatar ?: "") }
    var isMember by remember { mutableStateOf(Session.profile?.isMember ?: false) }
    var memberExpire by remember { mutableStateOf(Session.profile?.memberExpire ?: "") }
    var city by remember { mutableStateOf(Session.profile?.city ?: "") }
    var bio by remember { mutableStateOf(Session.profile?.bio ?: "") }
    var roleTags by remember { mutableStateOf(Session.profile?.roleTags ?: emptyList<String>()) }
    var profileScore by remember { mutableStateOf(Session.profile?.profileScore ?: 0) }
    var verified by remember { mutableStateOf(Session.profile?.verified?.any ?: false) }
    // Stats and visits are kept as State holders, not plain delegates, because MeScreenStatsCard
    // receives the holders themselves. It then reads the latest value that reload() writes,
    // without needing new arguments.
    val statsState = remember { mutableStateOf<ProfileStats?>(Session.profile?.stats) }
    var stats by statsState
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    val visitsState = remember { mutableStateOf<List<V1Visit>>(emptyList()) }
    var visits by visitsState
    // Starts true so the first frame shows the spinner instead of the "no posts yet" hint before
    // any request has returned.
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    /** 重新拉取资料、最近发布与足迹；任一步出错即停止 */
    fun reload() {
        // Each call starts a new coroutine in the composition-bound scope, which is cancelled when
        // MeScreen leaves. Overlapping reloads are not merged; each one writes the state, and the
        // last to finish wins.
        scope.launch {
            loading = true
            try {
                val me = ApiProvider.api.me(token = Session.token)
                // If the profile call fails, or returns no profile, the profile fields and the
                // posts keep their old values. The visits request below still runs.
                if (me.success) {
                    me.data?.profile?.let { p ->
                        Session.profile = p
                        nickname = p.nickname ?: ""
                        avatar = p.avatar ?: ""
                        isMember = p.isMember
                        memberExpire = p.memberExpire
                        city = p.city ?: ""
                        bio = p.bio ?: ""
                        stats = p.stats
                        roleTags = p.roleTags
                        profileScore = p.profileScore
                        verified = p.verified.any
                        // Posts need the profile id, so they are fetched only after a profile
                        // arrives. A failed user call leaves the previous post list in place.
                        val uResp = ApiProvider.api.user(uid = p.id, token = Session.token)
                        if (uResp.success) posts = uResp.data?.posts ?: emptyList()
                    }
                }
                // 最近足迹
                val vr = V1Call.run { fetchVisits() }
                // A non-ok result leaves the old footprints; a null list clears them to empty.
                if (vr.ok) visits = vr.data?.list ?: emptyList()
            } catch (_: Exception) {
                // Cancellation arrives as an Exception and is caught here too. isActive is then
                // false, so leaving the screen mid-request shows no "network error" toast.
                if (isActive) Toast.makeText(ctx, "网络错误", Toast.LENGTH_SHORT).show()
            }
            // Reached after success and after a caught exception alike, so the spinner always
            // ends once the calls finish.
            loading = false
        }
    }

    // 发布事件计数：变化且大于 0 时重新拉取
    val publishTick = AppBus.publishTick

    LaunchedEffect(Unit) { reload() }
    // The tick starts at 0, so on entry only the Unit effect loads. For example, a publish that
    // moves the tick from 0 to 1 restarts this effect and runs one extra reload.
    LaunchedEffect(publishTick) { if (publishTick > 0) reload() }

    // Items appear in declaration order, so each SlotHost renders between the fixed sections
    // around it.
    LazyColumn(modifier = Modifier.fillMaxSize().background(pageBg), contentPadding = PaddingValues(bottom = 28.dp)) {
        // === 顶部资料区 ===
        item {
            ProfileHead(nickname, avatar, isMember, onEditProfile, profileScore, verified, city, bio, onVip, onQuiz)
        }

        item { SlotHost(SlotId.MeIdentityCard, SlotContext()) }

        // === 统计数字 ===
        item {
            MeScreenStatsCard(onFollowing, onHistory, statsState, visitsState)
        }

        item { SlotHost(SlotId.MeStatsBar, SlotContext()) }

        // === 快捷入口 ===
        item {
            MeScreenQuickEntriesCard(ctx, onMessages, onFavorites, onHistory)
        }

        item { SlotHost(SlotId.MeQuickEntries, SlotContext()) }

        // === 功能菜单列表 ===
        item { with(MeCardItem(onSettings, onAlbum, onWallet, onInvite, ctx, onVerify, onFeedback, onAgreement)) { invoke() } }

        item { SlotHost(SlotId.MeFeatureMenu, SlotContext()) }

        // === 交友卡片 ===
        item { MeScreenJoinFriendCard(onJoinFriend) }

        item { SlotHost(SlotId.MeMemberCard, SlotContext()) }

        item { SlotHost(SlotId.MeMyPosts, SlotContext()) }

        item { SlotHost(SlotId.MeAccountActions, SlotContext()) }

        item { SlotHost(SlotId.MeHelpMenu, SlotContext()) }

        // === 我的帖子列表 ===
        when {
            // loading is checked first. During any reload the existing posts are hidden behind the
            // spinner, even when the list is not empty.
            loading -> item {
                Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = gold, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
                }
            }
            posts.isEmpty() -> item {
                Column(Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("还没有发布文案", color = textThird, fontSize = 12.5.sp)
                }
            }
            else -> items(posts.size, key = { posts[it].id }) { i -> with(MePostItem(posts) { p: Post -> onOpenPost(p.id) }) { invoke(i) } }
        }

        // === 账号动作区 ===
        item {
            // Receives the screen's coroutine scope and context, and is invoked with the current
            // lazy item scope.
            LogoutItem(scope, ctx, onLoggedOut).invoke(this)
        }
    }
}

/**
 * Shows a bold number over a small label. The whole column is the click target, and it stays
 * clickable even when the default no-op handler is used.
 */
@Composable
internal fun StatItem(value: String, label: String, onClick: () -> Unit = {}) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = textSub, fontSize = 11.5.sp)
    }
}

@Composable
internal fun QuickEntry(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description. Because clickable merges its children's semantics,
        // accessibility services read the label text for the entry.
        Icon(icon, contentDescription = null, tint = textMain, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(6.dp))
        Text(label, color = textSub, fontSize = 12.sp)
    }
}
