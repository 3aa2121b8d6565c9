/*
 * Shows one user's profile page for a given userId: a LaunchedEffect fetches the profile, copies
 * each field into its own remembered state, and hands the post list, header and stats holders to
 * loadUserProfile to fill in. The LazyColumn then builds conditional sections from that state, so
 * a section whose data is empty adds no item at all. The follow button, voice playback and
 * clipboard copy act directly on this state from click handlers. A single MediaPlayer is owned by
 * the screen and released on stop, before a replacement, and when the screen leaves composition.
 * The private and internal helpers below format numbers, draw bars and pills, and map keys to
 * Chinese labels.
 */
package com.brirerex.app.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.model.V1Circle
import com.brirerex.app.data.model.V1Pcsm
import com.brirerex.app.data.model.V1Personal
import com.brirerex.app.data.model.V1Radar
import com.brirerex.app.data.model.radarWord
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.FS_BACK
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.launch

/**
 * 用户主页：
 *  - 头像 + 昵称（认证/会员）+ 城市/简介 + 关注 / 私信 + 数据行
 *  - 作品照片 / 匹配卡
 *  - 自我标签（体位 / 经验 / 兴趣 / 性癖 / 个人信息）
 *  - 角色能力 / PCSM / 角色档案 / 个人简介 / 语音角色契约（可播放/复制链接）
 *  - 用户动态列表
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UserProfileScreen(
    userId: Int,
    onBack: () -> Unit,
    onOpenPost: (postId: Int) -> Unit = {},
    onOpenChat: (peerId: Int) -> Unit = {}
) {
    // The MutableState holder itself is kept here, not only the delegated var, because the holder
    // object is passed to loadUserProfile. The same holds for avatar, posts, loading and the three
    // stats values.
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    val avatarState = remember { mutableStateOf("") }
    var avatar by avatarState
    var bio by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var isMember by remember { mutableStateOf(false) }
    var followed by remember { mutableStateOf(false) }
    val postsState = remember { mutableStateOf<List<Post>>(emptyList()) }
    var posts by postsState
    // Starts true so the first frame shows the loading row instead of the empty-posts text. In
    // this file it is set to true only in the effect; clearing it is left to loadUserProfile
    // through loadingState.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Set for the length of a follow request so the button is disabled and a second tap cannot
    // start a parallel toggle.
    var busy by remember { mutableStateOf(false) }
    var roleTags by remember { mutableStateOf<List<String>>(emptyList()) }
    // 角色能力 / 档案
    var radar by remember { mutableStateOf(V1Radar()) }
    var pcsm by remember { mutableStateOf(V1Pcsm()) }
    var circle by remember { mutableStateOf(V1Circle()) }
    var selfIntro by remember { mutableStateOf("") }
    var voice by remember { mutableStateOf("") }
    var rolePosition by remember { mutableStateOf<List<String>>(emptyList()) }
    var experienceLevel by remember { mutableStateOf("") }
    var interestTags by remember { mutableStateOf<List<String>>(emptyList()) }
    var fetishTags by remember { mutableStateOf<List<String>>(emptyList()) }
    var personal by remember { mutableStateOf(V1Personal()) }
    // 认证 / 匹配 / 命运 / 照片
    var verified by remember { mutableStateOf(false) }
    // Null means no match card item is emitted; any non-null score, including 0, shows the card.
    var matchScore by remember { mutableStateOf<Int?>(null) }
    var fateBell by remember { mutableStateOf(false) }
    var photos by remember { mutableStateOf<List<String>>(emptyList()) }
    // 统计
    val statsFollowingState = remember { mutableStateOf(0) }
    var statsFollowing by statsFollowingState
    val statsFollowersState = remember { mutableStateOf(0) }
    var statsFollowers by statsFollowersState
    val statsLikesState = remember { mutableStateOf(0) }
    var statsLikes by statsLikesState
    // 语音播放
    var playing by remember { mutableStateOf(false) }
    // Holds the current voice player, or null when nothing has been built or after a stop.
    var player: MediaPlayer? by remember { mutableStateOf(null) }

    val coroutineScope = rememberCoroutineScope()

    // Keyed on userId, so a new id cancels the running effect, including the child launch, and
    // starts a fresh load.
    LaunchedEffect(userId) {
        loading = true
        val v1 = V1Call.run { fetchUserProfileV1(userId) }
        // If data or profile is null, none of these fields is assigned and they keep whatever they
        // held before. On the first load that means the defaults, so the header shows an empty
        // nickname.
        v1.data?.profile?.let { p ->
            nickname = p.nickname.ifBlank { "用户" }
            avatar = p.avatar
            bio = p.bio
            city = p.city
            isMember = p.isMember
            followed = p.isFollowing
            roleTags = p.roleTags
            radar = p.radar
            pcsm = p.pcsm
            circle = p.circle
            selfIntro = p.selfIntro
            voice = p.voiceSignature
            rolePosition = p.rolePosition
            experienceLevel = p.experienceLevel
            interestTags = p.interestTags
            fetishTags = p.fetishTags
            personal = p.personal
            verified = p.verified.any
            matchScore = p.matchScore
            fateBell = p.fateBell
            photos = p.photos
        }
        // 统计与动态单独加载，完成后结束 loading. It runs in this effect's scope, so a change of
        // userId cancels the older load.
        launch {
            // Runs as a child of the effect, so the profile fields above are already assigned when
            // it starts; what it writes goes through the passed holders.
            loadUserProfile(userId, nicknameState, avatarState, statsFollowingState, statsFollowersState, statsLikesState, postsState, loadingState)
        }
    }

    // Keyed on Unit, so it is set up once for the screen's lifetime. onDispose reads player at
    // dispose time and releases whichever instance is current then.
    DisposableEffect(Unit) { onDispose { player?.release() } }

    Scaffold(
        containerColor = pageBg
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Item order is header, photos, match card, self tags, role section, spacer, then
            // posts. Each middle section is wrapped in an if or let, so it contributes zero items
            // when empty.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // 头部：居中大头像 + 昵称行(认证/会员) + 关注按钮 + 私信 + 城市/简介 + 数据行
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 48.dp, start = 16.dp, end = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        AsyncImage(
                            model = avatar, contentDescription = null,
                            modifier = Modifier.size(88.dp).clip(CircleShape)
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(
                            Modifier.pullUp(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(nickname, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textMain)
                            if (verified) TagPill("已认证")
                            if (isMember) TagPill("会员")
                            if (fateBell) Text("🔔", fontSize = 14.sp)
                        }
                        if (roleTags.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                roleTags.forEach { TagPill(it) }
                            }
                        }
                        if (city.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(city, fontSize = 12.sp, color = textSub)
                        }
                        if (bio.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(bio, fontSize = 13.sp, color = textMain, lineHeight = 20.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The enabled flag depends on busy, so the button greys out from the
                            // tap until the coroutine finishes.
                            Button(
                                enabled = !busy,
                                onClick = {
                                    coroutineScope.launch {
                                        busy = true
                                        // The expected new value is captured before the request.
                                        // It is used only when the call succeeds but the response
                                        // carries no following value; for example, followed=false
                                        // with success and data=null gives true.
                                        val target = !followed
                                        // Any exception becomes null, which skips the assignment
                                        // below and leaves followed unchanged.
                                        val r = runCatching { ApiProvider.api.followToggle(userId = userId) }.getOrNull()
                                        if (r?.success == true) followed = r.data?.following ?: target
                                        // Reached on every path, since exceptions are already
                                        // caught above, so busy cannot stay stuck at true.
                                        busy = false
                                    }
                                }
                            ) { Text(if (followed) "已关注" else "关注") }
                            OutlinedButton(onClick = { onOpenChat(userId) }) { Text("私信") }
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                            // Each count is formatted by shortNum, so 12345 followers shows as
                            // "1.2w".
                            listOf(
                                "关注" to statsFollowing, "粉丝" to statsFollowers, "获赞" to statsLikes
                            ).forEach { (label, n) ->
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(shortNum(n), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = textMain)
                                    Text(label, fontSize = 11.sp, color = textSub)
                                }
                            }
                        }
                    }
                }
                // 作品照片（若有）
                if (photos.isNotEmpty()) {
                    item {
                        LazyRow(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Each photo URL becomes a fixed 112dp rounded thumbnail loaded by
                            // Coil; the row scrolls on its own, inside the outer list.
                            items(photos) { url ->
                                AsyncImage(
                                    model = url, contentDescription = null,
                                    modifier = Modifier.size(112.dp).clip(RoundedCornerShape(10.dp))
                                )
                            }
                        }
                    }
                }
                // 匹配卡（无感匹配 / 命运投桃）
                matchScore?.let { score ->
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                                .background(lightDivider, RoundedCornerShape(12.dp)).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text("🔔", fontSize = 24.sp)
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "投桃契合度 $score 分",
                                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                    color = textMain
                                )
                                // Only the subtitle depends on fateBell; the score line is the
                                // same either way.
                                Text(
                                    if (fateBell) "无感匹配·你们契合度极高" else "无感匹配·路过有缘",
                                    fontSize = 12.sp, color = textSub
                                )
                            }
                        }
                    }
                }
                // 自我标签：体位 / 经验 / 兴趣 / 性癖 / 个人信息
                if (rolePosition.isNotEmpty() || interestTags.isNotEmpty() || fetishTags.isNotEmpty() || experienceLevel.isNotBlank() ||
                    listOf("height", "weight", "body_type", "education", "occupation", "marriage").any { personal.get(it).isNotBlank() }
                ) {
                    // The gate checks the same sources that chipRow renders, so an all-empty
                    // section emits no item. The personal key list appears twice, here and in the
                    // chipRow call, and both copies must stay in sync. City alone does not open
                    // this section; it shows here only when another field already did.
                    item {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                            // A local composable that returns before emitting anything when tags
                            // is empty. A missing group therefore leaves no label and no trailing
                            // 10dp spacer.
                            @Composable fun chipRow(label: String, tags: List<String>) {
                                if (tags.isEmpty()) return
                                Text(label, fontSize = 13.sp, color = textSub)
                                Spacer(Modifier.height(4.dp))
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    tags.forEach { TagPill(it) }
                                }
                                Spacer(Modifier.height(10.dp))
                            }
                            // Raw position keys are mapped through positionCn; unknown keys pass
                            // through unchanged.
                            chipRow("体位", rolePosition.map { positionCn(it) })
                            if (experienceLevel.isNotBlank()) {
                                Text("经验 ${levelCn(experienceLevel)}", fontSize = 12.sp, color = textSub)
                                Spacer(Modifier.height(10.dp))
                            }
                            chipRow("兴趣", interestTags)
                            chipRow("性癖", fetishTags)
                            // Only non-blank personal fields become pills, labelled in list order.
                            // For example, height "180" becomes "身高 180", and education comes
                            // before occupation.
                            chipRow(
                                "个人信息",
                                listOf("height", "weight", "body_type", "education", "occupation", "marriage")
                                    .filter { personal.get(it).isNotBlank() }
                                    .map { "${personalCn(it)} ${personal.get(it)}" }
                            )
                            // The city is wrapped in a one-element list so it reuses chipRow's
                            // label-and-pill layout.
                            if (city.isNotBlank()) chipRow("城市", listOf(city))
                        }
                    }
                }
                // 角色设定 / 能力 / PCSM / 档案 / 简介 / 语音
                if (roleTags.isNotEmpty() || radar.filled() || pcsm.filled() || circle.filled() ||
                    selfIntro.isNotBlank() || voice.isNotBlank()
                ) {
                    item {
                        // Read during composition because the clipboard click lambda below needs a
                        // Context and cannot call the composable accessor itself.
                        val ctx = LocalContext.current
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                            // 角色设定：只做说明文字，不做标签
                            if (roleTags.isNotEmpty()) {
                                // The same roleTags also appear as pills in the header; here they
                                // are joined with a full-width comma into a single paragraph.
                                Text(
                                    roleTags.joinToString("，"),
                                    fontSize = 14.sp, color = textMain, lineHeight = 22.sp
                                )
                                Spacer(Modifier.height(12.dp))
                            }
                            if (radar.filled()) {
                                Text(
                                    "角色能力", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    color = textMain
                                )
                                Spacer(Modifier.height(6.dp))
                                // Five radar dimensions are shown with labels from radarWord;
                                // MiniBars clamps each value for the bar only.
                                MiniBars(
                                    listOf(
                                        radarWord("sado") to radar.sado, radarWord("dom") to radar.dom,
                                        radarWord("switch") to radar.switch, radarWord("maso") to radar.maso,
                                        radarWord("sub") to radar.sub
                                    )
                                )
                                Spacer(Modifier.height(12.dp))
                            }
                            if (pcsm.filled()) {
                                Text(
                                    "性格标签", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    color = textMain
                                )
                                Spacer(Modifier.height(6.dp))
                                // The four PCSM values are drawn with single-letter labels through
                                // the same bar layout.
                                MiniBars(
                                    listOf(
                                        "P" to pcsm.p, "C" to pcsm.c,
                                        "S" to pcsm.s, "M" to pcsm.m
                                    )
                                )
                                Spacer(Modifier.height(12.dp))
                            }
                            if (circle.filled()) {
                                Text(
                                    "角色档案", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    color = textMain
                                )
                                Spacer(Modifier.height(6.dp))
                                // Only non-blank circle fields become pills. filled() decides
                                // whether the heading shows at all.
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    if (circle.experience.isNotBlank()) TagPill("经验·${circle.experience}")
                                    if (circle.seeking.isNotBlank()) TagPill("寻找·${circle.seeking}")
                                    if (circle.purpose.isNotBlank()) TagPill("目的·${circle.purpose}")
                                    if (circle.preference.isNotBlank()) TagPill("偏好·${circle.preference}")
                                    // Each entry in play, and in reject below, becomes its own
                                    // prefixed pill, so an empty list adds none.
                                    circle.play.forEach { TagPill("玩法·$it") }
                                    circle.reject.forEach { TagPill("拒绝·$it") }
                                }
                                Spacer(Modifier.height(12.dp))
                            }
                            // 个人简介
                            if (selfIntro.isNotBlank()) {
                                Text(
                                    "个人简介", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    color = textMain
                                )
                                Spacer(Modifier.height(6.dp))
                                Card(colors = CardDefaults.cardColors(containerColor = cardSurface), shape = RoundedCornerShape(9.dp)) {
                                    Text(
                                        selfIntro,
                                        Modifier.padding(12.dp),
                                        fontSize = 14.sp, color = textMain, lineHeight = 22.sp
                                    )
                                }
                                Spacer(Modifier.height(12.dp))
                            }
                            // 语音角色契约
                            if (voice.isNotBlank()) {
                                Text(
                                    "语音角色契约", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    color = textMain
                                )
                                Spacer(Modifier.height(6.dp))
                                Card(colors = CardDefaults.cardColors(containerColor = cardSurface), shape = RoundedCornerShape(9.dp)) {
                                    Text(
                                        voice, Modifier.padding(12.dp),
                                        fontSize = 12.sp, color = textSub, lineHeight = 20.sp
                                    )
                                }
                                Spacer(Modifier.height(6.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // 播放
                                    Card(
                                        colors = CardDefaults.cardColors(containerColor = lightDivider),
                                        shape = RoundedCornerShape(50),
                                        modifier = Modifier.clickable {
                                            // The same card toggles between stop and play, based
                                            // on the current value of playing.
                                            if (playing) {
                                                // The player is stopped before release, and then
                                                // cleared so the next tap builds a new one.
                                                player?.stop(); player?.release(); player = null
                                                playing = false
                                            } else {
                                                // A finished or still-preparing player is released
                                                // before the next one is built.
                                                player?.release(); player = null
                                                // A fresh MediaPlayer is built for every play,
                                                // because released players cannot be reused.
                                                val mp = MediaPlayer()
                                                // If setDataSource or prepareAsync throws, for
                                                // example on an unreadable voice string, onFailure
                                                // releases mp. In that case player stays null and
                                                // playing stays false, so the label still reads
                                                // play.
                                                runCatching {
                                                    mp.setDataSource(voice)
                                                    // prepareAsync returns at once, and playback starts
                                                    // in the prepared callback. The completion callback
                                                    // flips the label back; the player is released on
                                                    // the next tap or on dispose.
                                                    mp.prepareAsync()
                                                    mp.setOnPreparedListener { it.start(); playing = true }
                                                    mp.setOnCompletionListener { playing = false }
                                                    player = mp
                                                }.onFailure { mp.release() }
                                            }
                                        }
                                    ) {
                                        Text(
                                            if (playing) "■ 停止" else "▶ 播放",
                                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                            fontSize = 12.sp, color = textMain
                                        )
                                    }
                                    // 复制语音链接到剪贴板
                                    Card(
                                        colors = CardDefaults.cardColors(containerColor = lightDivider),
                                        shape = RoundedCornerShape(50),
                                        modifier = Modifier.clickable {
                                            // Copies the raw voice string as plain text. Any
                                            // failure is swallowed and no confirmation is shown
                                            // either way.
                                            runCatching { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                                .setPrimaryClip(ClipData.newPlainText("voice", voice)) }
                                        }
                                    ) {
                                        Text(
                                            "⬇ 复制语音链接", Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                            fontSize = 12.sp, color = textMain
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // A fixed gap between the profile sections and the post list, emitted whether or
                // not any section above appeared.
                item { Spacer(Modifier.height(8.dp)) }
                // 动态列表
                if (loading) {
                    // Loading takes priority: while loading is true this row shows even if posts
                    // already holds items.
                    item { Text("加载中...", Modifier.padding(20.dp)) }
                } else if (posts.isEmpty()) {
                    item { Text("暂无动态", Modifier.padding(20.dp)) }
                } else {
                    // Post ids serve as LazyColumn keys, so they must be unique within the list,
                    // since duplicate keys are rejected at runtime.
                    items(posts, key = { it.id }) { p ->
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
                                .clickable { onOpenPost(p.id) }
                        ) {
                            // Long post bodies are cut at six lines; the whole post opens through
                            // onOpenPost.
                            Text(
                                p.content, fontSize = 14.sp, lineHeight = 22.sp,
                                color = textMain, maxLines = 6
                            )
                            Spacer(Modifier.height(6.dp))
                            // The like count goes through shortNum, so 1500 reads "1.5k".
                            Text(
                                "${p.timeAgo}  ·  ❤ ${shortNum(p.loves)}", fontSize = 11.sp,
                                color = textSub
                            )
                            Spacer(Modifier.height(10.dp))
                            // A half-dp line under each post acts as a divider, including under
                            // the last one.
                            Box(Modifier.fillMaxWidth().height(0.5.dp).background(lightDivider))
                        }
                    }
                }
            }
            // 自定义返回键（浮动玻璃按钮）
            Box(
                Modifier.align(Alignment.TopStart)
                    .padding(start = 14.dp, top = 10.dp)
                    .size(32.dp).clip(CircleShape)
                    .background(Color(0xB8FFFFFF))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center
            ) { Text("‹", color = textMain, fontSize = FS_BACK, fontWeight = FontWeight.Bold) }
        }
    }
}

// 按 dp 上移内容，同时把占位高度缩减同样的量
private fun Modifier.pullUp(dp: Dp): Modifier =
    this.layout { measurable, constraints -> val p = measurable.measure(constraints); val y = dp.roundToPx(); layout(p.width, (p.height - y).coerceAtLeast(0)) { p.place(0, -y) } }

/**
 * Uses thresholds of 10000 and 1000 with one decimal. For example, 12345 gives 1.2345 and "1.2w",
 * 1500 gives "1.5k", and 999 stays "999". Rounding can carry over: 9999/1000f = 9.999 formats as
 * "10.0k", not "1.0w".
 */
private fun shortNum(n: Int): String = when {
    n >= 10000 -> "%.1fw".format(n / 10000f)
    n >= 1000 -> "%.1fk".format(n / 1000f)
    else -> n.toString()
}

/**
 * Draws one labelled horizontal bar per pair. Each label sits in a fixed 52dp column and each
 * value in a 24dp column, so all bars start and end at the same x.
 */
@Composable
internal fun MiniBars(list: List<Pair<String, Int>>) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        list.forEach { (k, v) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(k, Modifier.width(52.dp), fontSize = 11.sp, color = textSub)
                // The value is clamped to 0..100 and divided by 100. For example, 150 fills the
                // bar completely and -5 leaves it empty.
                LinearProgressIndicator(
                    progress = { (v.coerceIn(0, 100) / 100f) },
                    modifier = Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = amber, trackColor = lightDivider
                )
                Spacer(Modifier.width(6.dp))
                // Shows the raw, unclamped value, so 150 is printed as "150" beside a full bar.
                Text(v.toString(), Modifier.width(24.dp), fontSize = 10.sp, color = textSub)
            }
        }
    }
}

/**
 * A small rounded label with a faint brand-yellow fill and border, used for every tag on this
 * screen.
 */
@Composable
internal fun TagPill(s: String) {
    Text(
        s, fontSize = 11.sp, color = amber,
        modifier = Modifier
            .background(brandYellow.copy(alpha = 0.10f), RoundedCornerShape(R_PILL))
            .border(1.dp, brandYellow.copy(alpha = 0.35f), RoundedCornerShape(R_PILL))
            .padding(horizontal = 10.dp, vertical = 5.dp)
    )
}

/**
 * Maps the three known position keys to Chinese; any other string is returned as-is.
 */
internal fun positionCn(p: String): String = when (p) {
    "dominant" -> "支配"
    "submissive" -> "臣服"
    "switch" -> "切换"
    else -> p
}
/**
 * Maps four known experience keys; unknown levels are shown as their raw key.
 */
internal fun levelCn(k: String): String = when (k) {
    "newbie" -> "新手"
    "beginner" -> "入门"
    "experienced" -> "有经验"
    "veteran" -> "资深"
    else -> k
}
/**
 * Labels the personal fields checked above; a key outside this set is shown unchanged.
 */
internal fun personalCn(k: String): String = when (k) {
    "height" -> "身高"
    "weight" -> "体重"
    "body_type" -> "体型"
    "occupation" -> "职业"
    "education" -> "学历"
    "marriage" -> "婚姻"
    else -> k
}
