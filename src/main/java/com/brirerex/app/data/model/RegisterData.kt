/*
 * Registration payload with user id, token and optional Profile; user_id maps to userId.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class RegisterData(
    @SerializedName("user_id") val userId: Int = 0,
    val token: String = "",
    val profile: Profile? = null,
)
