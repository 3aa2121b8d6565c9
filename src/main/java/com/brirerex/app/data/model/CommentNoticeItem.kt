package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 评论通知消息数据类
 */
data class CommentNoticeItem(
    val id: Int = 0,
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("post_title") val postTitle: String = "",
    val author: String = "",
    val avatar: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: Long = 0L,
    @SerializedName("time_ago") val timeAgo: String = "",
)
