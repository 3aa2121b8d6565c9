/*
 * Builds the per-index item content for a lazy list of rooms. For each index it looks up the room,
 * shows it as joining when the shared joining id equals the room's id, and renders a RoomRow
 * followed by an indented divider. The click action is built from the caller's shared joining,
 * loading, rooms and mine state holders.
 */
package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.brirerex.app.data.model.V1Room
import com.brirerex.app.ui.theme.SPACE_H

import kotlinx.coroutines.CoroutineScope

/**
 * idx must be a valid index into items, or the lookup throws. The state holders are not remember
 * keys, so a change to them alone does not rebuild the action.
 */
fun publicChatItemContent(
    items: List<V1Room>,
    context: Context,
    onOpenRoom: (Int, String) -> Unit,
    scope: CoroutineScope,
    joining: MutableState<Int?>,
    loading: MutableState<Boolean>,
    rooms: MutableState<List<V1Room>>,
    mine: MutableState<List<V1Room>>,
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val room = items[idx]
    val isJoining = joining.value == room.id
    // Click handler is kept across recompositions for the same room and callbacks
    val onClick = remember(context, onOpenRoom, scope, room) {
        PublicChatEnterAction(room, context, onOpenRoom, scope, joining, loading, rooms, mine)
    }
    RoomRow(room, isJoining, onClick)
    ListDivider(indent = SPACE_H)
}
