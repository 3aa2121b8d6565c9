/*
 * Describes a post author. Gson reads the JSON key is_member into isMember, which defaults to
 * false.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class Author(
    val id: Int = 0,
    val nickname: String = "",
    val avatar: String = "",
    @SerializedName("is_member") val isMember: Boolean = false
)
