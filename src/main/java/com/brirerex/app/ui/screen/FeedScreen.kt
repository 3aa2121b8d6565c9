/*
 * Shows a paged, tab-filtered feed of posts in Jetpack Compose and draws each post as a card.
 * FeedScreen keeps the tab, post list, page number and loading flags in remembered state. A tab
 * change, a positive publish tick or scrolling near the end of the list calls its local load
 * function, which fetches one page from ApiProvider.api.feed and either replaces the list or
 * appends to it. The list items come from FeedPostList, which is handed the tab and posts state
 * holders themselves. PostCard renders one Post, owns its own player, follow and menu state, and
 * shows a delete-confirmation dialog.
 */
package com.brirerex.app.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.AppBus
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.FS_TITLE
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.memberGold
import com.brirerex.app.ui.theme.memberSoft
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.ShareHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Each pair holds a tab key, which is sent to the feed API as tab, and the label shown in the tab
 * row. The key "rec" is the default tab, and the empty-list message in FeedScreen chooses its text
 * from the keys "follow", "city" and "new".
 */
internal val TABS = listOf(
    "rec" to "推荐", "follow" to "关注", "city" to "同城", "new" to "最新",
)

/**
 * Replaces the system clipboard's primary clip with text as a plain-text clip. The first argument
 * to newPlainText is only the clip's label, not part of the copied content.
 */
internal fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("斯慕圈动态", text))
}

/**
 * Sends a report for postId in a coroutine on the given scope. The snackbar shows a success
 * message, or the server's msg, or a fixed fallback when msg is null. Any exception ends in a
 * snackbar instead of propagating out of the coroutine.
 */
internal fun report(scope: CoroutineScope, snackbar: SnackbarHostState, postId: Int) {
    scope.launch {
        try {
            val resp = ApiProvider.api.report(targetId = postId, reason = "动态举报")
            snackbar.showSnackbar(if (resp.success) "举报已提交" else (resp.msg ?: "操作失败"))
        } catch (_: Exception) { snackbar.showSnackbar("网络错误") }
    }
}

/**
 * An id of zero or less, which PostCard uses for a post with no author, returns before any
 * coroutine starts. In that case no request is sent and no snackbar appears; otherwise the block
 * toggle is requested and its result reported like report does.
 */
internal fun block(scope: CoroutineScope, snackbar: SnackbarHostState, authorId: Int) {
    if (authorId <= 0) return
    scope.launch {
        try {
            val resp = ApiProvider.api.blockToggle(targetId = authorId)
            snackbar.showSnackbar(if (resp.success) "已拉黑，将减少其动态" else (resp.msg ?: "操作失败"))
        } catch (_: Exception) { snackbar.showSnackbar("网络错误") }
    }
}

/**
 * Small spinner that the feed list appends as its last item while a page request is running.
 */
@Composable
internal fun LoadingFooter() {
    Box(Modifier.fillMaxWidth().padding(12.dp), Alignment.Center) {
        CircularProgressIndicator(color = brandYellow, modifier = Modifier.size(24.dp)) }
}

/**
 * Each callback defaults to a no-op. onOpenPost receives a post id, and the other three are wired
 * to the trophy button, the search button and the floating publish button.
 */
@Composable
fun FeedScreen(
    onOpenPost: (Int) -> Unit = {},
    onNavigate: () -> Unit = {},
    onOpenSearch: () -> Unit = {},
    onPublish: () -> Unit = {},
) {
    // tab and posts are kept as MutableState holders, not only as delegated vars, because
    // FeedPostList receives the holders and can read or replace them directly.
    val tabState = remember { mutableStateOf("rec") }
    var tab by tabState
    val postsState = remember { mutableStateOf<List<Post>>(emptyList()) }
    var posts by postsState
    // page is the next page to request. After a successful load it is one past the page just
    // fetched, so a reset that fetches page 1 leaves it at 2.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }
    var needLogin by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val snackbar = remember { SnackbarHostState() }
    val ctx = LocalContext.current
    // The feed request in flight, which a reset cancels.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Fetches one page of short posts for the current tab, sending the session token. reset = true
    // requests page 1 and replaces the list, while false requests page and appends to it. An
    // unsuccessful response or null data changes neither the list nor page nor hasMore.
    fun load(reset: Boolean = false) {
        // A reset skips the hasMore check and cancels a request that is still running, so that
        // answer (the previous tab's posts, or a list with a deleted post) cannot land after it.
        // An append returns here while another request is running.
        if (reset) loadJob?.cancel() else if (loading || !hasMore) return
        // loading is set before the launch, so an append call made before this coroutine runs
        // already returns early.
        loading = true
        loadJob = scope.launch {
            try {
                val p = if (reset) 1 else page
                val resp = ApiProvider.api.feed(tab = tab, page = p, token = Session.token, kind = "short")
                val d = resp.data
                if (resp.success && d != null) {
                    posts = if (reset) d.list else posts + d.list
                    page = p + 1; hasMore = d.hasMore; needLogin = d.needLogin
                }
            } catch (_: Exception) {
                // isActive is false when a reset cancelled this job, so a cancelled request shows
                // no toast and leaves loading to the request that replaced it.
                if (isActive) Toast.makeText(ctx, "网络错误", Toast.LENGTH_SHORT).show()
            } finally { if (isActive) loading = false }
        }
    }

    // Runs on first composition and again on each tab change. Clearing posts first makes the
    // screen show the full-screen spinner instead of the previous tab's posts while page 1 loads.
    LaunchedEffect(tab) { posts = emptyList(); page = 1; hasMore = true; load(true) }
    // 发布成功后 AppBus 通知刷新
    val publishTick = AppBus.publishTick
    // Only a positive tick triggers a reload. The effect restarts whenever the tick value read
    // during composition changes.
    LaunchedEffect(publishTick) { if (publishTick > 0) load(true) }
    // 滚动到距末尾 3 条以内时加载下一页
    LaunchedEffect(listState.firstVisibleItemScrollOffset) {
        // Reruns on every change of the first item's scroll offset. Example: with 20 posts, a last
        // visible index of 17 gives 17 >= 17 and requests the next page. load ignores the call
        // while a request runs or when hasMore is false. With no visible items the index falls
        // back to 0, which passes the check whenever posts has three or fewer entries.
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        if (last >= posts.size - 3) load(false)
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(pageBg)
                    .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("逛社区", fontSize = FS_TITLE, fontWeight = FontWeight.Bold, color = textMain)
                Row {
                    // The trophy and search buttons only forward to the caller's callbacks; no
                    // feed state changes here.
                    IconButton(onClick = { onNavigate() }) {
                        Text("🏆", fontSize = 18.sp, color = textMain)
                    }
                    IconButton(onClick = { onOpenSearch() }) {
                        Text("🔍", fontSize = 18.sp, color = textMain)
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onPublish,
                containerColor = brandYellow,
                contentColor = textMain,
                modifier = Modifier.size(56.dp),
            ) { Icon(Icons.Filled.Edit, "发动态") }
        },
        containerColor = pageBg,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 4 个 Tab：推荐 / 关注 / 同城 / 最新
            val tabRowState = rememberLazyListState()
            LazyRow(
                state = tabRowState,
                modifier = Modifier.fillMaxWidth().background(pageBg),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                // Each TABS pair is destructured into key and label. Clicking a tab sets tab,
                // which restarts LaunchedEffect(tab) above, clears the list and reloads from page
                // 1.
                itemsIndexed(TABS) { idx, (value, label) ->
                val active = tab == value
                val tabColor = if (active) textMain else textSub
                Column(
                    modifier = Modifier.clickable { tab = value }.padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        label, fontSize = 14.5.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        color = tabColor,
                    )
                    Spacer(Modifier.height(5.dp))
                    // The underline is drawn for every tab but is transparent when the tab is
                    // inactive, so all tabs keep the same height.
                    Box(
                        modifier = Modifier
                            .size(18.dp, 2.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (active) textMain else Color.Transparent),
                    )
                }
                // Every tab item runs this effect on each tab change, but only the active one
                // scrolls. For example, selecting the fourth tab scrolls the row to index 3 so the
                // selected tab comes into view.
                LaunchedEffect(tab) { if (tab == value) tabRowState.animateScrollToItem(idx) }
                }
            }

            when {
                // The order of the branches matters. An empty list with a request running shows a
                // spinner, and an empty list with no request shows the per-tab message. Only a
                // non-empty list builds the LazyColumn.
                posts.isEmpty() && loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = brandYellow)
                }
                posts.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        when { tab == "follow" -> "关注的人还没有发布内容"; tab == "city" -> "本城还没有人发布内容"; tab == "new" -> "还没有新动态"; else -> "还没有动态" },
                        color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("去发布第一条，或换个 Tab 看看", color = textSub, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
                else -> LazyColumn(
                    state = listState, modifier = Modifier.fillMaxSize(),
                ) {
                    // FeedPostList returns a function that is applied to this LazyListScope to
                    // emit the post items. Besides the two state holders, it gets the scope and
                    // snackbar that the report and block helpers above take.
                    FeedPostList(tabState, onOpenPost, ctx, scope, snackbar, postsState)(this)
                    // Appends the footer spinner while a further page loads. While the list is
                    // still empty, the full-screen spinner above is used instead.
                    if (loading) item { LoadingFooter() }
                }
            }
        }
    }
}

/**
 * Draws one post. When onOpen is null, neither the card nor the members prompt can be clicked. The
 * remaining callbacks are passed through to the overflow menu.
 */
@Composable
fun PostCard(p: Post, onOpen: (() -> Unit)? = null, onCopy: () -> Unit = {}, onNotInterested: () -> Unit = {}, onReport: () -> Unit = {}, onBlock: () -> Unit = {}) {
    // All per-card state is keyed on p.id. When a lazy list reuses this slot for another post, the
    // menu, dialog, expansion, follow and player state start fresh instead of carrying over.
    val menuState = remember(p.id) { mutableStateOf(false) }
    var menuOpen by menuState
    val confirmDelState = remember(p.id) { mutableStateOf(false) }
    var confirmDel by confirmDelState
    // Content longer than 80 characters gets a collapsed form. For example, 100 characters show
    // the first 80 with trailing spaces trimmed and an ellipsis added, and expanding shows all
    // 100. The collapsed text is also capped at three lines.
    val isLong = p.content.length > 80
    var expanded by remember(p.id) { mutableStateOf(false) }
    val text = if (expanded || !isLong) p.content else p.content.take(80).trimEnd() + "…"
    // The > 0 check stops an authorless post from counting as mine when there is also no profile.
    // In that case both ids are null, and null == null would otherwise be true.
    val isMine = (p.author?.id ?: 0) > 0 && p.author?.id == Session.profile?.id
    val authorId = p.author?.id ?: 0
    // following starts from the post's isFollowingAuthor and then changes only through this card's
    // state. A new p.id resets it.
    val followingState = remember(p.id) { mutableStateOf(p.isFollowingAuthor) }
    var following by followingState
    val followBusyState = remember(p.id) { mutableStateOf(false) }
    var followBusy by followBusyState
    val scope = rememberCoroutineScope()
    var voicePlaying by remember(p.id) { mutableStateOf(false) }
    var mediaPlayer by remember(p.id) { mutableStateOf<MediaPlayer?>(null) }
    // Stops and frees any player when the card leaves composition or shows a different post, so
    // audio does not keep playing for a card that is gone.
    DisposableEffect(p.id) { onDispose { mediaPlayer?.stop(); mediaPlayer?.release(); mediaPlayer = null } }
    val ctx = LocalContext.current

    Card(
        modifier = Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.clickable { onOpen() } else Modifier),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // 头部：头像 · 名 · 关注
            Row(verticalAlignment = Alignment.Top) {
                val avatar = p.author?.avatar
                val nickname = p.author?.nickname ?: "匿名"
                if (!avatar.isNullOrBlank()) {
                    AsyncImage(
                        model = avatar, contentDescription = null,
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(20.dp))
                            .background(surfaceMuted),
                        contentAlignment = Alignment.Center,
                    ) { Text(nickname.take(1), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = amber) }
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(nickname, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textMain,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        if (p.author?.isMember == true) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "VIP",
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                color = memberGold,
                                modifier = Modifier.background(memberSoft, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 5.dp, vertical = 2.dp),
                            )
                        }
                    }
                    if (p.timeAgo.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(p.timeAgo, fontSize = 11.5.sp, color = textSub)
                    }
                }
                // The follow button is hidden for your own posts and for authorless ones, whose
                // authorId is 0.
                if (!isMine && authorId > 0) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(13.dp))
                            .background(if (following) surfaceMuted else Color(0xFFFFF6FA))
                            .then(if (following) Modifier else Modifier.border(1.dp, Color(0xFFFFC3DF), RoundedCornerShape(13.dp)))
                            .clickable(enabled = !followBusy) {
                                // Both the enabled flag and this check block a second tap.
                                // followBusy is set before the coroutine starts, so the label
                                // switches to the busy dots at once.
                                if (followBusy) return@clickable
                                followBusy = true
                                // toggleFollow gets the two state holders rather than their
                                // values, so it can write following and followBusy for this card.
                                scope.launch { toggleFollow(authorId, ctx, followingState, followBusyState) }
                            }
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                    ) {
                        Text(
                            if (followBusy) "···" else if (following) "已关注" else "+ 关注",
                            color = if (following) textSub else Color(0xFFFF6FB5),
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(9.dp))
            Text(
                text, fontSize = 15.sp, color = textMain, lineHeight = 23.sp,
                maxLines = if (expanded) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis,
            )
            // A locked post shows the members prompt instead of the expand toggle, even when its
            // text is long. That prompt opens the post rather than expanding it.
            if (p.locked) {
                Spacer(Modifier.height(4.dp))
                Text("开通会员看全文", fontSize = 13.sp, color = amber, fontWeight = FontWeight.Medium,
                    modifier = if (onOpen != null) Modifier.clickable { onOpen() } else Modifier)
            } else if (isLong) {
                Spacer(Modifier.height(2.dp))
                Text(if (expanded) "收起" else "全文", fontSize = 13.sp, color = amber, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable { expanded = !expanded })
            }
            if (p.voiceUrl.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFF3E0))
                        .clickable {
                            // Tapping while playing stops and releases the player. Otherwise any
                            // old player is released first, and a new one prepares asynchronously
                            // and starts in onPrepared. The new player is stored, and voicePlaying
                            // set, only if setDataSource and prepareAsync did not throw.
                            if (voicePlaying) {
                                mediaPlayer?.stop(); mediaPlayer?.release(); mediaPlayer = null
                                voicePlaying = false
                            } else {
                                mediaPlayer?.release(); mediaPlayer = null
                                val mp = MediaPlayer()
                                try {
                                    mp.setDataSource(p.voiceUrl)
                                    mp.setOnPreparedListener { it.start() }
                                    mp.setOnCompletionListener { voicePlaying = false }
                                    mp.prepareAsync()
                                    mediaPlayer = mp
                                    voicePlaying = true
                                } catch (_: Exception) {
                                    // A player that failed to configure is released here because
                                    // it was never stored in mediaPlayer, so the dispose effect
                                    // could not free it.
                                    mp.release()
                                    voicePlaying = false
                                    Toast.makeText(ctx, "语音播放失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (voicePlaying) "⏸" else "▶", color = Color(0xFFE6368F), fontSize = 16.sp)
                    Spacer(Modifier.width(10.dp))
                    // 静态波形条
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                        // Fixed bar heights in dp. The bars are decoration and are not derived
                        // from the audio.
                        listOf(12, 20, 9, 16, 24, 11, 18, 8, 15, 21, 10).forEach { h ->
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .height(h.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(amber),
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // voiceDuration is shown as it is, followed by a double-prime mark.
                    Text("${p.voiceDuration}″", fontSize = 12.5.sp, color = Color(0xFFB47A20))
                }
            }
            if (p.images.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // At most nine images are shown. One image gets a single full-width cell 203 dp
                // high, and two images get two columns. Three or more images get three columns of
                // cells 115 dp high.
                val imgs = p.images.take(9)
                val cols = when { imgs.size == 1 -> 1; imgs.size == 2 -> 2; else -> 3 }
                val cellH = if (cols == 1) 203.dp else 115.dp
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    imgs.chunked(cols).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { url ->
                                AsyncImage(
                                    model = url, contentDescription = null,
                                    modifier = Modifier.weight(1f).height(cellH).clip(RoundedCornerShape(10.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            // Pads a short last row with empty weighted spacers so its images keep
                            // the column width. For example, four images in three columns give
                            // rows of 3 and 1, and the second row adds two spacers, so its image
                            // takes a third of the width.
                            repeat(cols - row.size) { Spacer(Modifier.weight(1f).height(cellH)) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(11.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The like and comment counts are display only. The liked flag picks the
                    // accent color and the bold weight.
                    Icon(
                        Icons.Filled.Favorite, null, modifier = Modifier.size(17.dp),
                        tint = if (p.liked) Color(0xFFFF6FB5) else textSub,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text("${p.loves}", fontSize = 12.5.sp,
                        color = if (p.liked) Color(0xFFFF6FB5) else textSub,
                        fontWeight = if (p.liked) FontWeight.Bold else FontWeight.Normal)
                }
                Spacer(Modifier.width(22.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.ChatBubbleOutline, null, modifier = Modifier.size(17.dp), tint = textSub)
                    Spacer(Modifier.width(5.dp))
                    Text("${p.comments}", fontSize = 12.5.sp, color = textSub)
                }
                Spacer(Modifier.width(22.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable { ShareHelper.sharePost(ctx, p.content, p.id) },
                ) {
                    Icon(Icons.Filled.Share, contentDescription = "分享", modifier = Modifier.size(17.dp), tint = textSub)
                    Spacer(Modifier.width(5.dp))
                    Text("分享", fontSize = 12.5.sp, color = textSub)
                }
                Spacer(Modifier.weight(1f))
                Box {
                    Text(
                        "⋯", color = textSub, fontSize = 17.sp,
                        modifier = Modifier.clickable { menuOpen = true }.padding(horizontal = 4.dp, vertical = 2.dp),
                    )
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu content receives the menuState and confirmDelState holders
                        // together with the card's callbacks. The delete dialog below appears only
                        // once confirmDel becomes true.
                        with(PostCardMenuContent(isMine, menuState, ctx, p, onCopy, confirmDelState, onNotInterested, onReport, onBlock)) { Content() }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
    // Draws a divider with zero padding after each card, outside the Card itself.
    ListDivider(Modifier, 0.dp)

    // The dialog is closed before the delete starts. deletePostFromCard runs in this card's
    // rememberCoroutineScope, which is cancelled if the card leaves composition.
    if (confirmDel) {
        AlertDialog(
            onDismissRequest = { confirmDel = false },
            title = { Text("删除这条动态？", fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = { Text("删除后不可恢复。", fontSize = 14.sp, color = textSub) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDel = false
                    // Notifying AppBus makes the feed reload from page 1, which drops the deleted
                    // post from the list.
                    scope.launch { deletePostFromCard(p, ctx) }
                }) {
                    Text("删除")
                }
            },
            dismissButton = { TextButton(onClick = { confirmDel = false }) { Text("取消", color = textSub) } },
            containerColor = surfaceMuted,
        )
    }
}
