/*
 * Response wrapper for the room list, with success, msg and code alongside a nullable data.
 */
package com.brirerex.app.data.model

data class RoomListResp(
    val success: Boolean = false,
    val data: RoomListData? = null,
    val msg: String? = null,
    val code: Int = 0
)
