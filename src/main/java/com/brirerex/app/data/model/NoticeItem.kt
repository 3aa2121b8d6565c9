/*
 * A notice record read by Gson, where SerializedName maps the snake_case JSON keys to camelCase
 * fields.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class NoticeItem(
    val id: Int = 0,
    val type: String = "",
    val text: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("time_ago") val timeAgo: String = "",
    val read: Boolean = false,
    @SerializedName("follower_id") val followerId: Int = 0,
)
