/*
 * Carries icebreaker lines and common items, and maps the snake_case match_score and fate_bell
 * keys to camelCase; matchScore stays null when no score is set.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1Icebreaker(
    val lines: List<String> = emptyList(),
    val common: List<String> = emptyList(),
    @SerializedName("match_score") val matchScore: Int? = null,
    @SerializedName("fate_bell") val fateBell: Boolean = false,
)
