/*
 * Renders a one-to-one chat with a peer: a header with name, member badge and presence, a fixed
 * safety notice, an optional masked-chat reveal banner, an optional match and icebreaker panel,
 * the message list and an input bar. Each piece of screen state is a remembered MutableState
 * created in ChatScreen. The holders themselves, not their values, are handed to top-level helpers
 * such as chatScreenLoad and chatScreenLoadIcebreaker, which launch coroutines on the screen's
 * scope and write results back, so Compose recomposes when data lands. Loading starts on first
 * composition, again whenever peerId changes, and after a successful reveal request. Sending posts
 * the text and then refetches the whole conversation instead of appending locally, while profile
 * match data comes from a separate request that can finish before or after the conversation.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.ConvMessage
import com.brirerex.app.data.model.ConvReveal
import com.brirerex.app.data.model.PmSendResp
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.memberGold
import com.brirerex.app.ui.theme.memberSoft
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import androidx.compose.runtime.MutableState
import com.brirerex.app.notify.HuiyuNotifier
import com.brirerex.app.data.Session
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Text and background colours of the safety notice, plus the colour of the icebreaker toggle
 * label.
 */
private val SecurityTip = Color(0xFF8A6516)
private val SecurityTipBg = Color(0xFFFFF8E1)
private val GoldIce = Color(0xFFA67C1E)

/**
 * The name argument only seeds the title; chatScreenLoad replaces it with the server's peer name
 * unless that name is blank. A peerId of zero or less makes the load mark the screen failed
 * without any request, and sending is refused for such ids too.
 */
@Composable
fun ChatScreen(peerId: Int, name: String = "", onBack: () -> Unit, onAction: () -> Unit = {}) {
    var input by remember { mutableStateOf("") }
    // Each value is kept both as a holder and as a delegated var: the composable reads and writes
    // the var, while the holder goes to the helpers that update it from coroutines. None of these
    // remember calls is keyed, so the values persist across a peerId change until the next load
    // overwrites them.
    val bubblesState = remember { mutableStateOf(listOf<ConvMessage>()) }
    var bubbles by bubblesState
    val titleState = remember { mutableStateOf(name) }
    var title by titleState
    val avatarUrlState = remember { mutableStateOf("") }
    var avatarUrl by avatarUrlState
    val onlineState = remember { mutableStateOf(false) }
    var online by onlineState
    val lastActiveState = remember { mutableStateOf("") }
    var lastActive by lastActiveState
    val isMemberState = remember { mutableStateOf(false) }
    var isMember by isMemberState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    val revealState = remember { mutableStateOf(ConvReveal()) }
    var reveal by revealState
    // Null means the profile request gave no score. The match panel is shown only when this is
    // non-null or fateBell is true.
    val matchScoreState = remember { mutableStateOf<Int?>(null) }
    var matchScore by matchScoreState
    val fateBellState = remember { mutableStateOf(false) }
    var fateBell by fateBellState
    val commonPointsState = remember { mutableStateOf(listOf<String>()) }
    val commonPoints by commonPointsState
    val phrasesState = remember { mutableStateOf(listOf<String>()) }
    val phrases by phrasesState
    // Plain local state: no helper receives this holder, so it is only toggled by the click
    // handlers below.
    var expanded by remember { mutableStateOf(false) }
    val loadingPhrasesState = remember { mutableStateOf(false) }
    val loadingPhrases by loadingPhrasesState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val listState = rememberLazyListState()

    // Binds chatScreenLoad to this screen's holders so that the launch effect and the reveal
    // banner can both trigger the same reload.
    fun load() {
        chatScreenLoad(
            peerId = peerId,
            scope = scope,
            failed = failedState,
            loading = loadingState,
            bubbles = bubblesState,
            name = titleState,
            avatar = avatarUrlState,
            online = onlineState,
            lastActive = lastActiveState,
            isMember = isMemberState,
            reveal = revealState,
            matchScore = matchScoreState,
            fateBell = fateBellState,
        )
    }

    // Keyed on peerId, so opening the screen for another peer runs the load and the notification
    // cancel again.
    LaunchedEffect(peerId) {
        load()
        // Reading the chat clears its message notifications.
        HuiyuNotifier.cancelMessages(context)
    }
    // Keyed on the message count, not the list, so a refetch that returns the same number of
    // messages does not scroll. Example: going from 3 to 4 bubbles scrolls to index 3, the newest
    // item. runCatching keeps a failed scroll from ending the effect with an exception.
    LaunchedEffect(bubbles.size) {
        if (bubbles.isNotEmpty()) runCatching { listState.scrollToItem(bubbles.size - 1) }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Row(modifier = Modifier.fillMaxWidth().height(56.dp).background(cardSurface), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.width(44.dp).fillMaxHeight().clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = textMain)
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank title falls back to a default label. weight with fill = false lets a
                    // long name ellipsize while the member badge stays directly after it.
                    Text(title.ifBlank { "聊天" }, color = textMain, fontSize = 15.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    if (isMember) {
                        Spacer(Modifier.width(6.dp))
                        Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(memberSoft).padding(horizontal = 5.dp, vertical = 1.5.dp)) {
                            Text("永久会员", color = memberGold, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
                Spacer(Modifier.height(1.dp))
                // Online takes precedence over the last-active time. When neither is available,
                // the line renders empty text but still takes its place in the header.
                Text(
                    when {
                        online -> "在线"
                        lastActive.isNotBlank() -> "最后活跃 $lastActive"
                        else -> ""
                    },
                    color = Color(0xFF98A0AA),
                    fontSize = 11.sp,
                )
            }
            Box(modifier = Modifier.width(44.dp).fillMaxHeight().clickable { }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.MoreHoriz, "更多", modifier = Modifier.size(20.dp), tint = textMain)
            }
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(lightDivider))

        // The safety notice does not depend on any state and is always shown between the header
        // and the conversation.
        Row(
            modifier = Modifier.fillMaxWidth().background(SecurityTipBg).padding(horizontal = SPACE_H, vertical = 7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("⚠", color = SecurityTip, fontSize = 11.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                "斯慕圈不会以任何理由索要转账或线下汇款，涉及金钱请立即举报。",
                color = SecurityTip,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // masked is checked first, so if both flags were true the progress banner wins. When
        // neither flag is set, no banner is drawn.
        if (reveal.masked) {
            // Fraction of the reveal threshold reached, clamped to 0..1. coerceAtLeast(1) keeps a
            // zero threshold from dividing by zero. Example: count 7 of threshold 20 gives 0.35;
            // count 25 of 20 gives 1.0.
            val revealProgress = (reveal.count.toFloat() / reveal.threshold.coerceAtLeast(1)).coerceIn(0f, 1f)
            Column(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFE9F4))
                    .clickable {
                        // Asking to reveal counts toward the threshold; once both sides asked, the
                        // faces show. The conversation is loaded again to show the new state.
                        scope.launch { if (V1Call.run { ApiProvider.apiV1.matchReveal(mapOf("peer_id" to peerId)) }.ok) load() }
                    }
                    .padding(horizontal = SPACE_H, vertical = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("😶", fontSize = 15.sp)
                    Spacer(Modifier.width(6.dp))
                    Text("蒙脸闪聊中", color = Color(0xFFE6368F), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // The shown count is capped with minOf, so 25 messages against a threshold of
                    // 20 reads 20/20, matching the full progress bar.
                    Text("聊满 ${reveal.threshold} 句揭面 · ${minOf(reveal.count, reveal.threshold)}/${reveal.threshold}", color = Color(0xFFB45C8E), fontSize = 11.5.sp)
                }
                Spacer(Modifier.height(7.dp))
                LinearProgressIndicator(
                    progress = { revealProgress },
                    modifier = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)),
                    color = Color(0xFFF2529B),
                    trackColor = Color(0xFFFFD0E6),
                )
                Spacer(Modifier.height(5.dp))
                Text("点此申请揭面，双方都申请即可提前揭面", color = Color(0xFFB45C8E), fontSize = 10.5.sp)
            }
        } else if (reveal.revealed) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFE8F7EE)).padding(horizontal = SPACE_H, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("💗", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                Text("已揭面 · 你们可以看见彼此了", color = Color(0xFF2E8B57), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The match panel is the toggle row plus, when expanded, the phrase list beneath it.
        if (matchScore != null || fateBell) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFBF3DF)).clickable {
                    expanded = !expanded
                    // The phrases are fetched the first time the panel opens.
                    if (expanded && phrases.isEmpty() && !loadingPhrases) {
                        // Setting the loading flag synchronously inside the helper makes quick
                        // repeated taps skip a second request. Because the helper always leaves at
                        // least one phrase, later openings reuse the cached list and never
                        // refetch.
                        chatScreenLoadIcebreaker(scope, loadingPhrasesState, peerId, phrasesState, commonPointsState)
                    }
                }.padding(horizontal = SPACE_H, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🔔", fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        buildString {
                            append("缘分契合")
                            // Example: score 86 with fateBell true yields the base label, then "
                            // 86%", then the bell suffix. With a null score, only the bell suffix
                            // is appended.
                            matchScore?.let { append(" $it%") }
                            if (fateBell) append(" · 缘分铃响了")
                        },
                        color = Color(0xFF8A6D2F),
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("点击查看基于共同点的破冰话术", color = Color(0xFFB49A5C), fontSize = 11.sp)
                }
                Text(if (expanded) "收起" else "帮我开口 ›", color = GoldIce, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            if (expanded) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFFFFBF0)).padding(horizontal = SPACE_H, vertical = 12.dp),
                ) {
                    // Common points come from the same icebreaker response and stay visible above
                    // the spinner while phrases load.
                    if (commonPoints.isNotEmpty()) {
                        Text("共同点：${commonPoints.joinToString(" · ")}", color = Color(0xFF8A6D2F), fontSize = 11.5.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                    if (loadingPhrases) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = amber, strokeWidth = 2.dp)
                    } else {
                        phrases.forEach { phrase ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White)
                                    .clickable {
                                        // Choosing a phrase only fills the input and collapses the
                                        // panel; the user still has to press send.
                                        input = phrase
                                        expanded = false
                                    }.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(phrase, color = Color(0xFF3A4048), fontSize = 13.sp, modifier = Modifier.weight(1f))
                                Spacer(Modifier.width(8.dp))
                                Text("用这句", color = Color(0xFFE6368F), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(7.dp))
                        }
                    }
                }
            }
        }

        // Takes all height left over by the bars. The spinner appears only while loading with no
        // messages yet, so a reload keeps the existing list on screen. An empty list shows either
        // the failure text or the empty-chat prompt, depending on failed.
        Box(modifier = Modifier.weight(1f)) {
            if (loading && bubbles.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = amber, strokeWidth = 2.dp)
                }
            } else if (bubbles.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (failed) "会话加载失败，返回重试" else "还没有消息，说句话打个招呼",
                        color = textSub,
                        fontSize = 13.sp,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = SPACE_H, vertical = 14.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Each item receives the whole list and its index along with the peer avatar
                    // URL and the reveal state.
                    itemsIndexed(bubbles) { idx, m ->
                        MessageItem(bubbles, idx, m, avatarUrl, reveal)
                    }
                }
            }
        }

        // Input bar with text field + icons
        Row(
            modifier = Modifier.fillMaxWidth().background(cardSurface).padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 22.dp).imePadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AddCircleOutline, "更多", modifier = Modifier.size(24.dp), tint = Color(0xFF5C636D))
            Spacer(Modifier.width(9.dp))
            // Text input field
            Box(
                modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(19.dp)).background(surfaceMuted).padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Single-line field whose decorationBox draws the placeholder only while input is
                // empty, and always draws the real field on top.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = textMain, fontSize = 14.sp),
                    decorationBox = { inner ->
                        if (input.isEmpty()) Text("说点什么…", color = Color(0xFF9AA0A8), fontSize = 14.sp)
                        inner()
                    },
                )
            }
            Spacer(Modifier.width(9.dp))
            Icon(Icons.Filled.Mic, "语音", modifier = Modifier.size(22.dp), tint = Color(0xFF5C636D))
            Spacer(Modifier.width(9.dp))
            // Send button
            Box(
                modifier = Modifier.size(32.dp).clip(CircleShape).background(brandYellow).clickable { sendMessage(peerId, scope, input, { input = it }, { bubbles = it }) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, "发送", modifier = Modifier.size(16.dp), tint = textMain)
            }
        }
    }
}

/**
 * Wraps pmSend and returns null on any exception instead of throwing. The finally block resets
 * sending whether the call succeeds, returns an error body or throws.
 */
private suspend fun sendChatMessage(
    peerId: Int,
    text: String,
    sending: MutableState<Boolean>,
): PmSendResp? {
    sending.value = true
    // Over the quota the reply carries need_pay, which the client's interceptor turns into the
    // paywall.
    return try {
        ApiProvider.api.pmSend(peerId = peerId, content = text)
    } catch (_: Exception) {
        null
    } finally {
        sending.value = false
    }
}

// Send button: the trimmed text is posted, then the conversation is fetched again so the new
// message (and whatever the peer wrote meanwhile) shows.
private fun sendMessage(
    peerId: Int,
    scope: CoroutineScope,
    input: String,
    setInput: (String) -> Unit,
    setBubbles: (List<ConvMessage>) -> Unit,
) {
    // The input is trimmed before checking, so text of only spaces counts as blank. A blank text
    // or an invalid peer returns early and leaves the input untouched.
    val t = input.trim()
    if (t.isBlank() || peerId <= 0) return
    // The field is cleared before the request starts, so the typed text is gone even if the send
    // later fails.
    setInput("")
    scope.launch {
        // A fresh holder is created for each send, and no composable reads it.
        val sent = sendChatMessage(peerId, t, mutableStateOf(false))
        // A null response (exception) or a non-success reply stops here, so the list is not
        // refetched.
        if (sent?.success != true) return@launch
        // The refetch swallows exceptions into null and only replaces the bubbles when success is
        // true and data is present. Peer info and reveal state are not updated by this path.
        val resp = runCatching { ApiProvider.api.conversation(peerId = peerId, token = Session.token) }.getOrNull()
        resp?.data?.let { if (resp.success) setBubbles(it.messages) }
    }
}

/**
 * Each read/write helper below only gets or sets the value of the holder it is given; writing
 * notifies any composable reading that holder so it recomposes.
 */
private fun writeInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeBubbles(state: MutableState<List<ConvMessage>>, list: List<ConvMessage>) {
    state.value = list
}

private fun writeName(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeAvatar(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeLastActive(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeReveal(state: MutableState<ConvReveal>, reveal: ConvReveal) {
    state.value = reveal
}

private fun writeMatchScore(state: MutableState<Int?>, i: Int?) {
    state.value = i
}

private fun writeCommonTags(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun writeIceLines(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun readInput(state: MutableState<String>): String {
    return state.value
}

/**
 * Internal rather than private, so code elsewhere in the module can read these holders too.
 */
internal fun readBubbles(state: MutableState<List<ConvMessage>>): List<ConvMessage> {
    return state.value
}

private fun readName(state: MutableState<String>): String {
    return state.value
}

internal fun readAvatar(state: MutableState<String>): String {
    return state.value
}

private fun readOnline(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOnline(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readLastActive(state: MutableState<String>): String {
    return state.value
}

private fun readIsMember(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeIsMember(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFailed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFailed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun readReveal(state: MutableState<ConvReveal>): ConvReveal {
    return state.value
}

private fun readMatchScore(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readFateBell(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFateBell(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readCommonTags(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readIceLines(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readIceLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeIceLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Fetches opening lines and shared interests for the icebreaker panel. The loading flag is set
 * before the coroutine starts so that the click guard in ChatScreen sees it at once.
 */
private fun chatScreenLoadIcebreaker(
    scope: CoroutineScope,
    iceLoading: MutableState<Boolean>,
    peerId: Int,
    iceLines: MutableState<List<String>>,
    commonTags: MutableState<List<String>>,
) {
    writeIceLoading(iceLoading, true)
    scope.launch {
        val resp = V1Call.run { ApiProvider.apiV1.matchIcebreaker(mapOf("peer_id" to peerId)) }
        if (resp.ok) {
            // A successful reply with null data becomes empty lists, and the fallback below then
            // fills the lines. On a failed reply, both holders keep their previous values.
            val gotLines = resp.data?.lines ?: emptyList()
            val gotCommon = resp.data?.common ?: emptyList()
            writeIceLines(iceLines, gotLines)
            writeCommonTags(commonTags, gotCommon)
        }
        // 兜底：没拿到开场白时给 2 条默认的，保证非空
        if (readIceLines(iceLines).isEmpty()) {
            writeIceLines(
                iceLines,
                listOf("你好，很高兴认识你～", "看你资料挺有意思，能聊聊吗？"),
            )
        }
        // Cleared only after the fallback has run, so the spinner always gives way to a non-empty
        // phrase list.
        writeIceLoading(iceLoading, false)
    }
}

/**
 * Starts two independent coroutines: one fetches the conversation and the peer header, the other
 * fetches the profile for the match score and fate bell. They can finish in either order and write
 * disjoint holders.
 */
private fun chatScreenLoad(
    peerId: Int,
    scope: CoroutineScope,
    failed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    bubbles: MutableState<List<ConvMessage>>,
    name: MutableState<String>,
    avatar: MutableState<String>,
    online: MutableState<Boolean>,
    lastActive: MutableState<String>,
    isMember: MutableState<Boolean>,
    reveal: MutableState<ConvReveal>,
    matchScore: MutableState<Int?>,
    fateBell: MutableState<Boolean>,
) {
    // 没有合法 peer id 直接算失败
    if (peerId <= 0) { writeFailed(failed, true); return }

    // —— 会话消息拉取 ——
    writeLoading(loading, true)
    // Clearing the failure flag before a new attempt means a reload after an error starts with no
    // stale failure text.
    writeFailed(failed, false)
    scope.launch {
        try {
            // The conversation request sends the session token alongside the peer id.
            val resp = ApiProvider.api.conversation(peerId = peerId, token = Session.token)
            val body = resp.data
            if (resp.success && body != null) {
                writeBubbles(bubbles, body.messages)
                val peerName = body.peer.name
                // A blank server name keeps whatever title is already shown, such as the name
                // passed in by the caller.
                writeName(name, if (peerName.isBlank()) readName(name) else peerName)
                writeAvatar(avatar, body.peer.avatar)
                writeOnline(online, body.peer.online)
                writeLastActive(lastActive, body.peer.lastActive)
                writeIsMember(isMember, body.peer.isMember)
                writeReveal(reveal, body.reveal)
            } else {
                // On failure the existing bubbles and header stay as they were; only the failed
                // flag changes.
                writeFailed(failed, true)
            }
        } catch (_: Exception) {
            writeFailed(failed, true)
        } finally {
            // In finally, so loading is cleared after success, an error body and an exception
            // alike.
            writeLoading(loading, false)
        }
    }

    // —— 配对分数 / 缘分钟：独立请求 ——
    scope.launch {
        // Runs beside the conversation request and leaves failed and loading untouched. If no
        // profile comes back, the score becomes null and the bell false, which hides the match
        // panel.
        val profileData = V1Call.run { ApiProvider.apiV1.profile(peerId) }.data
        val p = profileData?.profile
        writeMatchScore(matchScore, p?.matchScore)
        writeFateBell(fateBell, p?.fateBell ?: false)
    }
}

/**
 * Does the same as the phrase row click handler: fills the input with the phrase and collapses the
 * panel.
 */
private fun choosePhrase(
    phrase: String,
    input: MutableState<String>,
    expanded: MutableState<Boolean>
) {
    writeInput(input, phrase)
    writeExpanded(expanded, false)
}

/**
 * Same trim and peer checks as sendMessage, but with the input held in a holder. The send result
 * is not used and the conversation is not refetched; only the sending holder reflects the request.
 */
private fun sendInput(
    peerId: Int,
    scope: CoroutineScope,
    input: MutableState<String>,
    sending: MutableState<Boolean>
) {
    val t = readInput(input).trim()
    if (t.isNotBlank() && peerId > 0) {
        writeInput(input, "")
        scope.launch { sendChatMessage(peerId, t, sending) }
    }
}
