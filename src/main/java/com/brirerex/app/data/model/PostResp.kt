/*
 * Wraps a post payload with a success flag, message and code; data stays null when the response
 * carries no payload.
 */
package com.brirerex.app.data.model

data class PostResp(
    val success: Boolean = false,
    val data: PostData? = null,
    val msg: String? = null,
    val code: String? = null
)
