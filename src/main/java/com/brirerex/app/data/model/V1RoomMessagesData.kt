/*
 * Message lists for a room; the JSON key new is read into fresh, and server_id into serverId.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1RoomMessagesData(
    val list: List<RoomMsg> = emptyList(),
    @SerializedName("new") val fresh: List<RoomMsg> = emptyList(),
    @SerializedName("server_id") val serverId: Int = 0,
)
