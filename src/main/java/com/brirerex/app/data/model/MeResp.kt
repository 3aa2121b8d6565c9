/*
 * Wraps MeData with a success flag, message and code; success defaults to false and the rest to
 * null.
 */
package com.brirerex.app.data.model

data class MeResp(
    val success: Boolean = false,
    val data: MeData? = null,
    val msg: String? = null,
    val code: String? = null
)
