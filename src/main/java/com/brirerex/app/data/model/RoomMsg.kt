package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 聊天室消息 (聊天室消息 JSON 模型)
 */
data class RoomMsg(
    val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val mine: Boolean = false,
    val content: String = "",
    val time: String = ""
)
