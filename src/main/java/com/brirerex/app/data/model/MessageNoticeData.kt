/*
 * Holds notice items, defaulting to an empty list rather than null.
 */
package com.brirerex.app.data.model

data class MessageNoticeData(
    val list: List<NoticeItem> = emptyList()
)
