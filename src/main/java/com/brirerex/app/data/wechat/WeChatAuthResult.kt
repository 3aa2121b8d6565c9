/*
 * Login callback outcome, with optional code, state and error message.
 */
package com.brirerex.app.data.wechat

data class WeChatAuthResult(
    val code: String? = null,
    val state: String? = null,
    val errorMessage: String? = null,
)
