/*
 * Like reply: success flag with nullable like data and message.
 */
package com.brirerex.app.data.model

data class LikeResp(
    val success: Boolean = false,
    val data: LikeData? = null,
    val msg: String? = null,
)
