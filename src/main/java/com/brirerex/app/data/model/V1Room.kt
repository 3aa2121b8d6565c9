/*
 * Room summary read from JSON, with snake_case keys mapped through SerializedName.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a room missing keys still builds with zero or empty values.
 */
data class V1Room(
    val id: Int = 0,
    val name: String = "",
    val intro: String = "",
    val online: Int = 0,
    @SerializedName("member_count") val memberCount: Int = 0,
    val status: String = "",
    val role: String = "",
    @SerializedName("owner_name") val ownerName: String = "",
    @SerializedName("last_message") val lastMessage: String = "",
)
