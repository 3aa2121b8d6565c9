/*
 * Binds one room and the screen's state into a no-argument function object, so a list item can
 * take it as a click handler. When invoked, it passes every captured value to
 * publicChatScreenEnter, with room last.
 */
package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.brirerex.app.data.model.V1Room

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are references to the screen's own state objects, so any writes made
 * through them reach the screen.
 */
internal class PublicChatEnterAction(
    private val room: V1Room,
    private val context: Context,
    private val onOpenRoom: (Int, String) -> Unit,
    private val scope: CoroutineScope,
    private val joining: MutableState<Int?>,
    private val loading: MutableState<Boolean>,
    private val rooms: MutableState<List<V1Room>>,
    private val mine: MutableState<List<V1Room>>,
) : () -> Unit {
    override fun invoke() {
        publicChatScreenEnter(context, onOpenRoom, scope, joining, loading, rooms, mine, room)
    }
}
