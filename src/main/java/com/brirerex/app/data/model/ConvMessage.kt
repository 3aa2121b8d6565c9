package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 私信消息数据类
 */
data class ConvMessage(
    val id: Int = 0,
    @SerializedName("conv_id") val convId: Int = 0,
    @SerializedName("sender_id") val senderId: Int = 0,
    @SerializedName("is_me") val mine: Boolean = false,
    @SerializedName("msg_type") val type: String = "",
    val content: String = "",
    @SerializedName("content_html") val contentHtml: String = "",
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("time_ago") val time: String = "",
    val day: String = "",
    @SerializedName("sender_name") val senderName: String = "",
)
