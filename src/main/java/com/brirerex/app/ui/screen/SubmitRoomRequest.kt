/*
 * Submits a new room with a name and intro, then reports the outcome in a toast.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.brirerex.app.data.model.V1Room
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

import kotlinx.coroutines.CoroutineScope

internal suspend fun submitRoomRequest(
    context: Context,
    name: String,
    intro: String,
    tab: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rooms: MutableState<List<V1Room>>,
    mine: MutableState<List<V1Room>>,
) {
    val r = V1Call.run { ApiProvider.apiV1.roomCreate(name, intro) }
    // The result's ok flag picks the success or failure branch.
    if (r.ok) {
        Toast.makeText(
            context,
            "申请已提交，官方审核通过后才会开放",
            Toast.LENGTH_LONG,
        ).show()
        // On success the tab is set to mine and the room lists are reloaded through
        // publicChatScreenLoad.
        tab.value = "mine"
        publicChatScreenLoad(scope, loading, rooms, mine)
    } else {
        // If the server message is blank, a fixed failure text is shown instead.
        val m = r.msg
        Toast.makeText(
            context,
            if (m.isBlank()) "提交失败" else m,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
