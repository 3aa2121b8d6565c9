/*
 * Response envelope holding a success flag, nullable conversation data, and optional msg and code
 * strings.
 */
package com.brirerex.app.data.model

data class ConversationResp(
    val success: Boolean = false,
    val data: ConversationData? = null,
    val msg: String? = null,
    val code: String? = null,
)
