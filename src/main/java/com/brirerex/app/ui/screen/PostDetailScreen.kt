/*
 * Shows one post in full, with its author, body, images, like and favourite actions, share and
 * delete, and a comment list with a comment composer pinned at the bottom. reloadPostDetail
 * fetches the post and its comments and writes them through MutableState holders that the screen
 * owns. It runs when the screen is entered and again after a comment is submitted. The Scaffold
 * body shows the spinner, then the error text, then the content, in that order of priority. The
 * lock flag hides the composer, the story images and the comments, and shows a membership card to
 * non-members.
 */
package com.brirerex.app.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.brirerex.app.BuildConfig
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.Comment
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.component.MemberGateCard
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.linkBlue
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 评论最少字数（去掉首尾空白后计算） */
private const val COMMENT_MIN_LEN = 6

/** 评论可用 emoji */
internal val COMMENT_EMOJIS = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😅",
    "😉", "😏", "😢", "😭", "😡", "🥰", "😜", "🤩", "😴", "🤗",
    "😇", "🙄", "😬", "😋", "👍", "👎", "👏", "🙏", "💪", "🤝",
    "👀", "💋", "❤️", "💔", "🔥", "✨", "🎉", "💯", "🌹", "😈",
    "🥵", "🥶", "😳", "🤤", "💃", "🍻", "🍓", "🌟",
)

/**
 * Writes its results only through the MutableState holders it receives, so it can run from a plain
 * function without being inside the composable. Setting loading to true makes the screen show the
 * spinner in place of the whole body until this launch finishes.
 */
internal fun reloadPostDetail(
    scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, postId: Int,
    post: MutableState<Post?>, comments: MutableState<List<Comment>>, followed: MutableState<Boolean>,
) {
    loading.value = true
    // Clears any earlier error so a retry does not keep showing old error text behind the new
    // load.
    error.value = null
    scope.launch {
        // When the launching scope is cancelled, the CancellationException is also an Exception
        // and lands in the catch. isActive is then false, so nothing is written and the replacing
        // load keeps control of the state.
        try {
            // 冷启动会话恢复前 first frame 可能 Session.profile==null，导致 isOwn 误判为假、
            // 自己的帖子看不到删除入口。这里在进入详情前主动补拉一次 me，让权限判断稳定。
            if (Session.profile == null && Session.isLoggedIn) {
                // runCatching means a failing profile call never stops the post from loading. Only
                // a successful reply replaces Session.profile, and one whose data is null sets it
                // to null.
                runCatching { ApiProvider.api.me(token = Session.token) }
                    .getOrNull()?.takeIf { it.success }?.let { me ->
                        Session.profile = me.data?.profile
                    }
            }
            // This call is outside runCatching, so a network exception goes to the catch and
            // becomes the error text.
            val resp = ApiProvider.api.post(postId = postId)
            // If success is false or data is null, the post and comments keep their old values and
            // the server message, or the default text, becomes the error.
            if (resp.success && resp.data != null) {
                post.value = resp.data.post
                comments.value = resp.data.comments
                // A missing isFollowingAuthor is read as not following, so the follow button
                // starts in the "+ 关注" state.
                followed.value = resp.data.post?.isFollowingAuthor ?: false
            } else error.value = resp.msg ?: "加载失败"
        } catch (e: Exception) { if (isActive) error.value = e.message ?: "网络错误" }
        // Runs after success and after a caught exception, so the spinner gives way to either
        // content or the error text; a cancelled load leaves both to the one that replaced it.
        if (isActive) loading.value = false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(
    postId: Int,
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit = {},
    onOpenPlans: () -> Unit = {},
) {
    // Each state in this group is kept both as a holder and as a delegated var. The holder can
    // then be passed to reloadPostDetail and the comment submit, while the body reads and writes
    // it by name.
    val postState = remember { mutableStateOf<Post?>(null) }
    var post by postState
    val commentsState = remember { mutableStateOf(listOf<Comment>()) }
    var comments by commentsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val followedState = remember { mutableStateOf(false) }
    var followed by followedState
    // Starts false on every entry and is changed only by the answer from the favourite toggle, not
    // by the loaded post.
    var favorited by remember { mutableStateOf(false) }
    var busyFollow by remember { mutableStateOf(false) }
    var busyFav by remember { mutableStateOf(false) }
    // While true, the AlertDialog after the Scaffold is shown. Both of its buttons reset it first.
    var confirmDelete by remember { mutableStateOf(false) }
    val showEmojiState = remember { mutableStateOf(false) }
    var showEmoji by showEmojiState
    // A non-null url opens the full-screen preview Dialog at the end of this function. Setting it
    // back to null closes the preview.
    var previewUrl by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    val author = post?.author
    // True only when an author is present, the author id is positive and it equals the signed-in
    // profile id. A null profile therefore hides the delete icon.
    val isOwn = author != null && author.id > 0 && author.id == Session.profile?.id

    // showSnackbar suspends until the snackbar is dismissed or times out, so onBack runs only
    // after the "已删除" message has finished. A failure reply or a thrown exception keeps the screen
    // open with a message.
    fun deleteCurrent() {
        scope.launch {
            try {
                val r = ApiProvider.api.deletePost(postId = postId)
                if (r.success) {
                    com.brirerex.app.data.AppBus.notifyDeleted()
                    snack.showSnackbar("已删除"); onBack()
                } else snack.showSnackbar(r.msg ?: "删除失败")
            } catch (e: Exception) { snack.showSnackbar("网络错误") }
        }
    }

    // Defaults to the composition's scope, while the entry effect passes its own scope, so only
    // the load it started is cancelled when postId changes.
    fun reload(into: CoroutineScope = scope) { reloadPostDetail(into, loadingState, errorState, postId, postState, commentsState, followedState) }

    // Used only by the story-image tiles. The full-width images above them do not open a preview.
    fun previewImageUrl(url: String) { previewUrl = url }
    // Keyed on postId, so the post loads once on entry and again whenever the screen is reused for
    // another post. It loads in this effect's scope, so a change of postId cancels the older load.
    LaunchedEffect(postId) { reload(this) }

    // The top bar always has back and share, and delete is added only for the author. The bottom
    // bar exists only while the post is not locked.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textMain) }
                },
                actions = {
                    IconButton(onClick = {
                        val t = (post?.title ?: "").ifBlank { "每日人生推演" }
                        val url = post?.shareUrl ?: "${BuildConfig.WEB_BASE_URL}/post/$postId"
                        val share = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            // Plain text, with a blank or missing title replaced by the default
                            // name. A null shareUrl falls back to the web base url plus /post/ and
                            // the id, and the body is the title, a newline, then the url.
                            type = "text/plain"
                            putExtra(android.content.Intent.EXTRA_SUBJECT, t)
                            putExtra(android.content.Intent.EXTRA_TEXT, "$t\n$url")
                        }
                        ctx.startActivity(android.content.Intent.createChooser(share, "分享"))
                    }) { Icon(Icons.Filled.Share, "分享", tint = textSub) }
                    if (isOwn) {
                        // Only opens the confirmation dialog. The request itself is sent from the
                        // dialog's confirm button through deleteCurrent.
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Filled.Delete, "删除此文", tint = Color(0xFFDC2626))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceMuted,
                    titleContentColor = textMain,
                ),
            )
        },
        bottomBar = {
            if (post?.locked != true) {
                // Hidden whenever locked is true, so locked posts can take no comments even from
                // members.
                Column(Modifier.fillMaxWidth().background(surfaceMuted)) {
                    // showEmoji is toggled by the face icon and reset through its holder when a
                    // comment is submitted.
                    AnimatedVisibility(visible = showEmoji) {
                        // 表情面板：点击即追加到输入框
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(8),
                            modifier = Modifier.fillMaxWidth().height(160.dp).background(surfaceMuted).padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // The 48 emojis fill 6 rows of 8. With 38dp cells and 2dp gaps they
                            // need more than the 160dp panel, so the grid scrolls.
                            items(COMMENT_EMOJIS.size) { i ->
                                val e = COMMENT_EMOJIS[i]
                                // Each tap appends at the end of the current text, whatever the
                                // cursor position, and adds to the counted length.
                                Box(Modifier.size(38.dp).clickable { input += e }, contentAlignment = Alignment.Center) {
                                    Text(e, fontSize = 22.sp)
                                }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // 表情入口
                        Box(
                            Modifier.size(36.dp).clickable { showEmoji = !showEmoji },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.EmojiEmotions, "表情", tint = textMain, modifier = Modifier.size(22.dp))
                        }
                        Spacer(Modifier.width(8.dp))
                        // Grows to at most three lines and then scrolls inside the field. The
                        // field takes the width left between the emoji button and the send button.
                        OutlinedTextField(
                            value = input, onValueChange = { input = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("写下你的评论…", color = textSub) },
                            maxLines = 3,
                            shape = RoundedCornerShape(20.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = brandYellow, unfocusedBorderColor = lightDivider,
                                focusedTextColor = textMain, unfocusedTextColor = textMain,
                                cursorColor = brandYellow,
                            ),
                        )
                        Spacer(Modifier.width(10.dp))
                        // Length is counted after trimming, so a comment of only spaces counts as
                        // zero.
                        val len = input.trim().length
                        // canSend only dims the button colour. The click handler below repeats
                        // both checks, so a dimmed button still reacts to taps.
                        val canSend = !sending && len >= COMMENT_MIN_LEN
                        Box(
                            Modifier.size(44.dp)
                                .clip(CircleShape)
                                .background(if (canSend) brandYellow else brandYellow.copy(0.35f))
                                .clickable {
                                    // The trimmed text is what gets sent, so leading and trailing
                                    // spaces never reach the server.
                                    val text = input.trim()
                                    // Ignores taps while a submit is running, so one comment
                                    // cannot be posted twice.
                                    if (sending) return@clickable
                                    // For example, "  hi  " trims to 2 characters, below 6, so
                                    // only the too-short message is shown.
                                    if (text.length < COMMENT_MIN_LEN) {
                                        scope.launch { showCommentTooShort(snack) }
                                        return@clickable
                                    }
                                    // Set before launching so a second tap in the same frame is
                                    // already refused.
                                    sending = true
                                    scope.launch {
                                        // On success the input is cleared and reload sets loading,
                                        // so the whole body is replaced by the spinner until the
                                        // refreshed post and comments arrive. sending is cleared
                                        // after the success and the failure path alike.
                                        submitComment(postId, text, snack, inputState, showEmojiState, scope, loadingState, errorState, postState, commentsState, followedState, sendingState)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) { Text("↑", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = textMain) }
                    }
                    // 字数反馈：未达标提示还需字数，达标后显示已输入字数
                    val rest = (COMMENT_MIN_LEN - input.trim().length).coerceAtLeast(0)
                    // rest is clamped at 0. With "hello" it reads "还需输入 1 字", and once six or more
                    // characters are typed it shows the typed count in amber.
                    Text(
                        if (rest == 0) "已输入 ${input.trim().length} 字" else "还需输入 $rest 字",
                        color = if (rest == 0) amber else textSub,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(16.dp, 2.dp),
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) { Snackbar(it, containerColor = Color(0xFF333333), contentColor = Color.White) } },
        containerColor = pageBg,
    ) { padding ->
        if (loading) {
            // Replaces the whole body, so the list scroll position is lost on every reload.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator(color = amber) }
        } else if (error != null) {
            // Shown only when loading is false and an error is set.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { Text(error ?: "", color = textSub) }
        } else {
            // A finished load with no error and no post leaves the body empty.
            val p = post ?: return@Scaffold
            LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 2.dp)) {
                item {
                    Column(Modifier.background(surfaceMuted).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Avatar(p.author?.avatar ?: "", 44.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        p.author?.nickname ?: "", fontWeight = FontWeight.Bold, color = textMain, fontSize = 14.sp,
                                        modifier = Modifier.clickable { onOpenUser(p.author?.id ?: 0) },
                                    )
                                    // Appears only for unlocked posts by a positive author id that
                                    // differs from the signed-in profile id. A null profile id
                                    // never matches, so signed-out users also see the button.
                                    if (!p.locked && p.author?.id != Session.profile?.id && (p.author?.id ?: 0) > 0) {
                                        Spacer(Modifier.width(8.dp))
                                        OutlinedButton(
                                            onClick = {
                                                scope.launch {
                                                    // The label flips at once, before the request. Only
                                                    // a thrown exception restores the old value, and the
                                                    // reply itself is not inspected.
                                                    busyFollow = true
                                                    val was = followed
                                                    followed = !was
                                                    try {
                                                        ApiProvider.api.followToggle(userId = p.author?.id ?: 0)
                                                    } catch (e: Exception) {
                                                        followed = was
                                                        snack.showSnackbar(e.message ?: "操作失败")
                                                    }
                                                    // Runs after success and after a caught exception,
                                                    // so the button is enabled again in both cases.
                                                    busyFollow = false
                                                }
                                            },
                                            enabled = !busyFollow,
                                            shape = RoundedCornerShape(20.dp),
                                            border = androidx.compose.foundation.BorderStroke(1.dp, if (followed) textSub.copy(0.5f) else brandYellow),
                                            colors = ButtonDefaults.outlinedButtonColors(
                                                containerColor = if (followed) pageBg else Color.Transparent,
                                                contentColor = textMain,
                                            ),
                                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                                            modifier = Modifier.height(28.dp),
                                        ) { Text(if (followed) "已关注" else "+ 关注", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                                    }
                                }
                                // Relative time from the server, followed by the calendar day from
                                // readableDate.
                                Text("${p.timeAgo} · ${readableDate(p.createdAt)}", color = textSub, fontSize = 12.sp)
                            }
                        }
                        // A blank title is skipped together with its top spacer.
                        if (p.title.isNotBlank()) {
                            Spacer(Modifier.height(14.dp))
                            Text(p.title, fontSize = 20.sp, fontWeight = FontWeight.Black, color = textMain, lineHeight = 28.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                        // 会员已订阅 → 人生推演内容随便看一遍；否则保持"上锁"
                        if (p.locked && com.brirerex.app.data.Session.profile?.isMember != true) {
                            // A locked post is gated only for users who are not members. Members
                            // see the plain text instead, yet the story images, badge and comments
                            // below stay hidden for them too.
                            MemberGateCard(title = p.title, desc = p.content, onOpenPlans = onOpenPlans, source = "post")
                        } else {
                            Text(p.content, color = textMain, fontSize = 15.sp, lineHeight = 24.sp)
                        }
                        // Blank entries are skipped. These images keep their aspect ratio across
                        // the full width and have no tap action.
                        if (p.images.isNotEmpty()) {
                            p.images.forEach { url ->
                                if (url.isNotBlank())
                                    AsyncImage(model = url, contentDescription = null,
                                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).background(pageBg, RoundedCornerShape(10.dp)),
                                        contentScale = ContentScale.FillWidth)
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // 故事图：2 列网格逐行展开；点击预览
                        if (!p.locked) p.storyImages.filter { it.isNotBlank() }.chunked(2).forEach { rowImgs ->
                            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Images are grouped in pairs. For example, 5 story images give
                                // rows of 2, 2 and 1, and the last row gets one empty weighted
                                // Spacer so its image keeps half the width.
                                rowImgs.forEach { u ->
                                    AsyncImage(
                                        model = u, contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.weight(1f).height(190.dp).background(pageBg, RoundedCornerShape(10.dp)).clickable { previewImageUrl(u) }.clip(RoundedCornerShape(10.dp)),
                                    )
                                }
                                // 奇数张的最后一行补齐空位，保持 2 列对齐
                                repeat(2 - rowImgs.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                        // proofDraw > 0 且有配图时显示徽标
                        if (!p.locked && p.proofDraw > 0 && p.images.isNotEmpty()) {
                            // The badge depends on the ordinary images list, not on storyImages,
                            // and on a positive proofDraw.
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "🏆 ${p.proofDraw} 张非常相似的图",
                                fontSize = 10.sp, fontWeight = FontWeight.Bold, color = textMain,
                                modifier = Modifier.background(brandYellow, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
                            )
                        }
                        // Titles are matched to urls by index, and a missing or blank title falls
                        // back to the url. With urls a and b and titles ["X"], the rows read
                        // "【1】X" and "【2】b".
                        if (p.referenceUrls.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp)); Text("参考资料", color = textSub, fontSize = 11.sp)
                            p.referenceUrls.forEachIndexed { i, u ->
                                Text(
                                    "【${i + 1}】${p.referenceTitles.getOrNull(i)?.ifBlank { null } ?: u}",
                                    color = linkBlue, fontSize = 13.sp, lineHeight = 20.sp,
                                    modifier = Modifier.clickable { runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(u)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                                )
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // Each action takes half the width and stays centred in it.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                            // A like changes only after the call returns, by copying p with the
                            // flag flipped and the count moved by one. For example, loves 10 and
                            // not liked becomes 11 and liked. There is no dislike endpoint.
                            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { VoteAction("喜欢", "❤", p.loves, Color(0xFFEF4444), p.liked) { scope.launch { val was = p.liked; try { ApiProvider.api.likeToggle(postId = postId); post = p.copy(liked = !was, loves = p.loves + if (was) -1 else 1) } catch (e: Exception) { snack.showSnackbar(e.message ?: "网络错误") } } } }
                            // The star and favCount follow the server's answer (faved, count after the tap).
                            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { VoteAction("收藏", "★", p.favCount, brandYellow, favorited) { scope.launch { busyFav = true; try { ApiProvider.api.favToggle(postId = postId).data?.let { favorited = it.faved; post = p.copy(favCount = it.count) } } catch (e: Exception) { snack.showSnackbar(e.message ?: "网络错误") }; busyFav = false } } }
                        }
                    }
                }
                // Locked posts show neither the comment header, nor the list, nor the footer.
                if (!p.locked) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(16.dp, 14.dp, 16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The count is the size of the list loaded with the post.
                            Text("${comments.size} 条评论", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textMain)
                        }
                    }
                    if (comments.isEmpty()) item {
                        // 无评论占位：浮动 emoji + 短句
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 56.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Moves the leaf between -3dp and +3dp, taking 1100 ms each way, so
                            // one full bob takes 2200 ms.
                            val inf = rememberInfiniteTransition(label = "emptyBob")
                            val dy by inf.animateFloat(
                                initialValue = -3f, targetValue = 3f,
                                animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
                                label = "dy",
                            )
                            Text("🍃", fontSize = 30.sp, modifier = Modifier.offset(y = dy.dp))
                            Spacer(Modifier.height(10.dp))
                            Text("暂无评论，来抢沙发吧~", color = textSub, fontSize = 13.sp)
                        }
                    }
                    // Comment ids are used as keys, so they must be unique within the list,
                    // because LazyColumn rejects duplicate keys.
                    items(comments, key = { it.id }) { c -> CommentRow(c) }
                    // Shown only under a non-empty list, so it never sits below the empty
                    // placeholder.
                    if (comments.isNotEmpty()) item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), Alignment.Center) {
                            Text("——  没有更多评论了～  ——", color = textSub, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold and only while confirmDelete is true. Confirming closes it before
    // the request starts.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    deleteCurrent()
                }) { Text("删除", color = Color(0xFFDC2626), fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("删除这篇人生推演？") },
            text = { Text("删除后无法恢复，作者会上锁自己的超级机密。") },
            containerColor = surfaceMuted,
        )
    }

    // Tapping the enlarged image closes it.
    previewUrl?.let { u ->
        Dialog(onDismissRequest = { previewUrl = null }) {
            // Fit keeps the whole image visible inside the dialog. A tap on the image or outside
            // it clears previewUrl.
            AsyncImage(model = u, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().clickable { previewUrl = null })
        }
    }
}

/**
 * Passes null to the image loader for a blank url, so nothing is loaded. The page-colour circle
 * then shows at the requested size.
 */
@Composable
private fun Avatar(url: String, size: Dp) {
    // A blank url leaves a plain circle of the same size.
    AsyncImage(model = url.ifBlank { null }, contentDescription = null, contentScale = ContentScale.Crop,
        modifier = Modifier.size(size).clip(CircleShape).background(pageBg))
}

/**
 * createdAt is in seconds and is multiplied by 1000 to get the milliseconds that Date expects. It
 * is formatted in the device's default time zone and locale, with a new formatter on each call.
 */
private fun readableDate(createdAt: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(createdAt * 1000))

/**
 * Draws the icon and the label with its count in the given colour when active, and in the
 * secondary text colour when not. The whole pill is the tap target.
 */
@Composable
private fun VoteAction(label: String, icon: String, count: Int, color: Color, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(20.dp)).clickable { onClick() }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, color = if (active) color else textSub, fontSize = 16.sp)
        Spacer(Modifier.width(4.dp))
        Text("$label $count", color = if (active) color else textSub, fontSize = 13.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Shows one comment: a 34dp avatar on the left, with the author name, relative time and wrapped
 * content stacked to its right and aligned to the top.
 */
@Composable
private fun LazyItemScope.CommentRow(c: Comment) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp), verticalAlignment = Alignment.Top) {
        Avatar(c.avatar, 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.author, color = textSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(c.timeAgo, color = textSub, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(c.content, color = textMain, fontSize = 14.sp, lineHeight = 21.sp)
        }
    }
}
