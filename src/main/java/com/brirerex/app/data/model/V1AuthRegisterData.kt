/*
 * Holds the registration response: the user_id, a token and an optional profile, all decoded by
 * Gson.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1AuthRegisterData(
    @SerializedName("user_id") val userId: Int = 0,
    val token: String = "",
    val profile: Profile? = null,
)
