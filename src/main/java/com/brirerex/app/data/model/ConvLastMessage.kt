/*
 * Holds one message's id, content, type, sender flag and timestamps; Gson maps snake_case JSON
 * keys through SerializedName, and msgType defaults to text.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class ConvLastMessage(
    val id: Int = 0,
    val content: String = "",
    @SerializedName("msg_type") val msgType: String = "text",
    @SerializedName("is_me") val isMe: Boolean = false,
    @SerializedName("time_ago") val timeAgo: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
)
