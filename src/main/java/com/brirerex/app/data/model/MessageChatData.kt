/*
 * Holds conversation items plus an unread count, defaulting to an empty list and zero.
 */
package com.brirerex.app.data.model

data class MessageChatData(
    val list: List<ConversationItem> = emptyList(),
    val unread: Int = 0
)
