/*
 * Invite reply: success flag, nullable data and message, numeric code.
 */
package com.brirerex.app.data.model

data class InviteResp(
    val success: Boolean = false,
    val data: InviteData? = null,
    val msg: String? = null,
    val code: Int = 0,
)
