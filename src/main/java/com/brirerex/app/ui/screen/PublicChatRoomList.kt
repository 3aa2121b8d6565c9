package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.brirerex.app.data.model.V1Room

import kotlinx.coroutines.CoroutineScope

/**
 * LazyListScope content for the room list. It captures the room list and screen state, then
 * forwards them with listScope last to publicChatRoomListContent.
 */
internal class PublicChatRoomList(
    private val roomList: List<V1Room>,
    private val tab: MutableState<String>,
    private val context: Context,
    private val onOpenRoom: (Int, String) -> Unit,
    private val scope: CoroutineScope,
    private val joining: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val rooms: MutableState<List<V1Room>>,
    private val mine: MutableState<List<V1Room>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        publicChatRoomListContent(roomList, tab, context, onOpenRoom, scope, joining, loading, rooms, mine, listScope)
    }
}
