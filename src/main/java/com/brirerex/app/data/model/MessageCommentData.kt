/*
 * Holds comment notice items, defaulting to an empty list rather than null.
 */
package com.brirerex.app.data.model

data class MessageCommentData(
    val list: List<CommentNoticeItem> = emptyList()
)
