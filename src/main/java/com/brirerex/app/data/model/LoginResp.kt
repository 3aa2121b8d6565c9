/*
 * Login reply; its code is a nullable string, not an integer.
 */
package com.brirerex.app.data.model

data class LoginResp(
    val success: Boolean = false,
    val data: LoginData? = null,
    val msg: String? = null,
    val code: String? = null,
)
