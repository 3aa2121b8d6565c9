package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.ConvMessage
import com.brirerex.app.data.model.ConvReveal
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun sendChatMessage(
    peerId: Int,
    text: String,
    sending: MutableState<Boolean>,
){}

private fun chatScreenLambda3(state: MutableState<String>): String {
    return state.value
}

internal fun chatScreenLambda6(state: MutableState<List<ConvMessage>>): List<ConvMessage> {
    return state.value
}

private fun chatScreenLambda9(state: MutableState<String>): String {
    return state.value
}

internal fun chatScreenLambda12(state: MutableState<String>): String {
    return state.value
}

private fun chatScreenLambda15(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda16(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatScreenLambda18(state: MutableState<String>): String {
    return state.value
}

private fun chatScreenLambda21(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda22(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatScreenLambda24(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda25(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatScreenLambda27(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda28(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun chatScreenLambda30(state: MutableState<ConvReveal>): ConvReveal {
    return state.value
}

private fun chatScreenLambda33(state: MutableState<Int?>): Int? {
    return state.value
}

private fun chatScreenLambda36(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda37(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatScreenLambda39(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun chatScreenLambda42(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun chatScreenLambda45(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda46(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatScreenLambda48(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun chatScreenLambda49(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun chatScreenLoadIcebreaker(
    scope: CoroutineScope,
    iceLoading: MutableState<Boolean>,
    peerId: Int,
    iceLines: MutableState<List<String>>,
    commonTags: MutableState<List<String>>,
) {
    // Set before launching so loading shows before the request starts.
    chatScreenLambda49(iceLoading, true)
    scope.launch {
        val resp = V1Call.run { ApiProvider.api.hyIcebreaker(peerId, Session.token) }
        // On a failed response, earlier lines and tags stay as they were. The fallback below still
        // fills the lines if they are empty.
        if (resp.ok) {
            val gotLines = resp.data?.lines ?: emptyList()
            val gotCommon = resp.data?.common ?: emptyList()
            chatScreenLambda43(iceLines, gotLines)
            chatScreenLambda40(commonTags, gotCommon)
        }
        // 兜底：没拿到开场白时给 2 条默认的，保证非空
        if (chatScreenLambda42(iceLines).isEmpty()) {
            chatScreenLambda43(
                iceLines,
                listOf("你好，很高兴认识你～", "看你资料挺有意思，能聊聊吗？"),
            )
        }
        // Cleared only after the fallback, so loading ends with a non-empty line list.
        chatScreenLambda49(iceLoading, false)
    }
}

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
    if (peerId <= 0) { chatScreenLambda28(failed, true); return }

    // —— 会话消息拉取 ——
    chatScreenLambda25(loading, true)
    // Cleared before the request so a reload does not keep showing an earlier failure.
    chatScreenLambda28(failed, false)
    scope.launch {
        try {
            val resp = ApiProvider.api.conversation(peerId = peerId, token = Session.token)
            val body = resp.data
            if (resp.success && body != null) {
                chatScreenLambda7(bubbles, body.messages)
                val peerName = body.peer.name
                // A blank peer name from the server keeps the name already in state instead of
                // wiping it.
                chatScreenLambda10(name, if (peerName.isBlank()) chatScreenLambda9(name) else peerName)
                chatScreenLambda13(avatar, body.peer.avatar)
                chatScreenLambda16(online, body.peer.online)
                chatScreenLambda19(lastActive, body.peer.lastActive)
                chatScreenLambda22(isMember, body.peer.isMember)
                chatScreenLambda31(reveal, body.reveal)
            } else {
                // This covers both success being false and a null body. Bubbles already shown are
                // kept.
                chatScreenLambda28(failed, true)
            }
        } catch (_: Exception) {
            chatScreenLambda28(failed, true)
        } finally {
            // This runs on success, failure and exception alike, so this request never leaves
            // loading set to true.
            chatScreenLambda25(loading, false)
        }
    }

    // —— 配对分数 / 缘分钟：独立请求 ——
    scope.launch {
        // This is separate from the conversation request. A missing profile sets matchScore to
        // null and fateBell to false, and never sets failed.
        val profileData = V1Call.run { ApiProvider.api.hyProfile(peerId, Session.token) }.data
        val p = profileData?.profile
        chatScreenLambda34(matchScore, p?.matchScore)
        chatScreenLambda37(fateBell, p?.fateBell ?: false)
    }
}

private fun chatScreenLambda96Lambda79Lambda78Lambda76Lambda75(
    s: String,
    state: MutableState<String>,
    state1: MutableState<Boolean>
): Unit {
    // The chosen line replaces any text already in the input.
    chatScreenLambda4(state, s)
    chatScreenLambda46(state1, false)
    return Unit
}

private fun chatScreenLambda96Lambda95Lambda93Lambda92(
    i: Int,
    scope: CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<Boolean>
): Unit {
    val t = chatScreenLambda3(state).trim()
    // Blank text or a non-positive peer id sends nothing and leaves the input as typed.
    if (t.isNotBlank() && i > 0) {
        // The input is emptied right away, and the send uses the trimmed copy t.
        chatScreenLambda4(state, "")
        scope.launch { sendChatMessage(i, t, state1) }
    }
    return Unit
}
