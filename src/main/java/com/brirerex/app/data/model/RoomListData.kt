/*
 * Holds a page of room messages with the online count, and Gson maps "server_id" to serverId.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class RoomListData(
    val list: List<RoomMsg> = emptyList(),
    val online: Int = 0,
    @SerializedName("server_id") val serverId: Int = 0
)
