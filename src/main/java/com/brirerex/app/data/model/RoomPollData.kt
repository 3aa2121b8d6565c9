/*
 * Holds poll results: the JSON "new" array fills the new list, and "server_id" maps to serverId.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class RoomPollData(
    val new: List<RoomMsg> = emptyList(),
    val online: Int = 0,
    @SerializedName("server_id") val serverId: Int = 0
)
