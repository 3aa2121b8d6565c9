/*
 * One companion chat message whose role defaults to "assistant", so isMe is true only for "user".
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1CompanionMsg(
    val id: Int = 0,
    val role: String = "assistant",
    val content: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
) {
    val isMe: Boolean get() = role == "user"
}
