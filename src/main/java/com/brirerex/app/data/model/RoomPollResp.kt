/*
 * Response wrapper for a poll, with success, msg and code alongside a nullable data.
 */
package com.brirerex.app.data.model

data class RoomPollResp(
    val success: Boolean = false,
    val data: RoomPollData? = null,
    val msg: String? = null,
    val code: Int = 0
)
