/*
 * Registration response envelope: success flag, nullable RegisterData, message, numeric code.
 */
package com.brirerex.app.data.model

data class RegisterResp(
    val success: Boolean = false,
    val data: RegisterData? = null,
    val msg: String? = null,
    val code: Int = 0,
)
