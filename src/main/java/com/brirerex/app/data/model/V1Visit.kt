package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 谁看过我 —— 一条访客记录。 */
data class V1Visit(
    @SerializedName("viewer_id") val viewerId: Int = 0,
    val nickname: String = "",
    val avatar: String = "",
    val gender: String = "",
    @SerializedName("age_group") val ageGroup: String = "",
    @SerializedName("visited_at") val visitedAt: Long = 0
)
