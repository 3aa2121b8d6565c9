/*
 * Describes one matched user in a pair listing, and maps the snake_case JSON keys onto camelCase
 * properties.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only matchScore defaults to null; every other field defaults to zero, empty or false.
 */
data class V1PairItem(
    val id: Int = 0,
    val nickname: String = "",
    val avatar: String = "",
    val gender: String = "",
    val city: String = "",
    @SerializedName("matched_at")
    val matchedAt: String = "",
    @SerializedName("match_score")
    val matchScore: Int? = null,
    @SerializedName("fate_bell")
    val fateBell: Boolean = false,
)
