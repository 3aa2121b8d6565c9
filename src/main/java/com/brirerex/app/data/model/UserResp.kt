/*
 * User response whose code is a nullable String, unlike the integer codes of the other responses.
 */
package com.brirerex.app.data.model

data class UserResp(val success: Boolean = false, val data: UserData? = null, val msg: String? = null, val code: String? = null)
