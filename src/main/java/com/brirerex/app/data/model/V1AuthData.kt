/*
 * Holds the auth response: a token, its expire_in lifetime and an optional profile.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1AuthData(
    val token: String = "",
    @SerializedName("expire_in") val expireIn: Int = 0,
    val profile: Profile? = null,
)
