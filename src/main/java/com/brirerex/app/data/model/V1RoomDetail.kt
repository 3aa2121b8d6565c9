/*
 * Detail view of one room, with the viewer's role and membership.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1RoomDetail(
    val room: V1Room? = null,
    val role: String = "",
    val joined: Boolean = false,
    @SerializedName("can_chat") val canChat: Boolean = false,
    @SerializedName("can_edit_intro") val canEditIntro: Boolean = false,
)
