/*
 * Sends a room's trimmed intro draft, then updates the shared intro states and reports the outcome
 * in a snackbar.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

internal suspend fun saveGroupIntro(
    snackbar: SnackbarHostState,
    roomId: Int,
    introDraft: MutableState<String>,
    introSaving: MutableState<Boolean>,
    intro: MutableState<String>,
    introEditing: MutableState<Boolean>,
) {
    val resp = V1Call.run { ApiProvider.apiV1.roomIntro(roomId, introDraft.value.trim()) }
    // The saving flag is cleared before the result is checked, so the label resets on both success
    // and failure.
    introSaving.value = false
    if (!resp.ok) {
        // A blank server message falls back to generic text. The draft and editing mode stay
        // unchanged for a retry.
        snackbar.showSnackbar(resp.msg.ifBlank { "保存失败，请稍后再试" })
        return
    }
    // The server's returned intro takes priority. If the response has no data, the trimmed draft
    // is stored instead.
    intro.value = resp.data?.intro ?: introDraft.value.trim()
    introEditing.value = false
    snackbar.showSnackbar("介绍已更新")
}
