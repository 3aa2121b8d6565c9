/*
 * Response wrapper for a send, with success, msg and code alongside a nullable data.
 */
package com.brirerex.app.data.model

data class RoomSendResp(
    val success: Boolean = false,
    val data: RoomSendData? = null,
    val msg: String? = null,
    val code: Int = 0
)
