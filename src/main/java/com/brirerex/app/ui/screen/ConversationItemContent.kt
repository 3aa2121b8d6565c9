/*
 * Builds a lazy list item renderer that draws the conversation at each index as a SessionRow.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brirerex.app.data.model.ConversationItem

fun conversationItemContent(
    items: List<ConversationItem>,
    onOpenChat: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item: ConversationItem = items[index]
    SessionRow(
        item,
        {
            // Clicks report the peer's id, not the list index.
            onOpenChat(item.peer.peerId)
        },
    )
}
