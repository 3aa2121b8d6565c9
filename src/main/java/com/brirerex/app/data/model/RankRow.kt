/*
 * One ranking entry; SerializedName maps the snake_case JSON keys is_member, level_label and
 * last_human onto camelCase properties.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Missing fields fall back to zero, false or empty strings.
 */
data class RankRow(
    val id: Int = 0,
    val rank: Int = 0,
    val nickname: String = "",
    val avatar: String = "",
    val score: Int = 0,
    val logins: Int = 0,
    val pct: Int = 0,
    val boosted: Boolean = false,
    @SerializedName("is_member") val isMember: Boolean = false,
    val level: String = "",
    @SerializedName("level_label") val levelLabel: String = "",
    @SerializedName("last_human") val lastHuman: String = "",
)
