/*
 * Wraps MessageLikeData with success, message and code; data stays null unless supplied.
 */
package com.brirerex.app.data.model

data class MessageLikeResp(
    val success: Boolean = false,
    val data: MessageLikeData? = null,
    val msg: String? = null,
    val code: String? = null
)
