/*
 * Holds one user entry parsed by Gson, mapping the JSON keys is_member and is_following to
 * isMember and isFollowing; missing keys keep their defaults.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class UserRow(val id: Int = 0, val nickname: String = "", val avatar: String = "",
                   val bio: String = "",
                   @SerializedName("is_member") val isMember: Boolean = false,
                   @SerializedName("is_following") val isFollowing: Boolean = false,
                   val followers: Int = 0)
