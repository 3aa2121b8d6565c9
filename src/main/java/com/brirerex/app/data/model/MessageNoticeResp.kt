/*
 * Wraps MessageNoticeData with success, message and code; success defaults to false.
 */
package com.brirerex.app.data.model

data class MessageNoticeResp(
    val success: Boolean = false,
    val data: MessageNoticeData? = null,
    val msg: String? = null,
    val code: String? = null
)
