/*
 * Holds like notice items, defaulting to an empty list rather than null.
 */
package com.brirerex.app.data.model

data class MessageLikeData(
    val list: List<LikeNoticeItem> = emptyList()
)
