/*
 * Holds one comment. Gson maps the JSON key created_at to the Long createdAt and time_ago to the
 * string timeAgo.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class Comment(
    val id: Int = 0,
    val author: String = "",
    val avatar: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("time_ago") val timeAgo: String = ""
)
