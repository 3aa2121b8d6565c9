/*
 * Describes one like notice: which post was liked, who liked it, when, and whether it was read;
 * Gson maps snake_case JSON keys onto these camel-case properties.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class LikeNoticeItem(
    val id: Int = 0,
    @SerializedName("post_id") val postId: Int = 0,
    @SerializedName("post_title") val postTitle: String = "",
    @SerializedName("liker_id") val likerId: Int = 0,
    @SerializedName("liker_name") val likerName: String = "",
    @SerializedName("liker_avatar") val likerAvatar: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("time_ago") val timeAgo: String = "",
    val read: Boolean = false,
)
