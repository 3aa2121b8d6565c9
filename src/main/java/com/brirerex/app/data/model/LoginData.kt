/*
 * Login payload: token, expire_in mapped to expireIn, and an optional profile.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String = "",
    @SerializedName("expire_in") val expireIn: Int = 0,
    val profile: Profile? = null,
)
