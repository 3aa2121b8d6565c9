/*
 * Wraps MessageCommentData with success, message and code; success defaults to false.
 */
package com.brirerex.app.data.model

data class MessageCommentResp(
    val success: Boolean = false,
    val data: MessageCommentData? = null,
    val msg: String? = null,
    val code: String? = null
)
