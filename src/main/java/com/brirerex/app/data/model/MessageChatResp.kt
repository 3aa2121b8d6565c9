/*
 * Wraps MessageChatData with success, message and code; data stays null unless supplied.
 */
package com.brirerex.app.data.model

data class MessageChatResp(
    val success: Boolean = false,
    val data: MessageChatData? = null,
    val msg: String? = null,
    val code: String? = null
)
