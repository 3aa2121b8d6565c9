/*
 * Holds profile answers and tag lists mapped by Gson, with every field defaulting to blank or
 * empty.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1Circle(
    val experience: String = "",
    val seeking: String = "",
    val purpose: String = "",
    val preference: String = "",
    val play: List<String> = emptyList(),
    val reject: List<String> = emptyList(),
    @SerializedName("role_position") val rolePosition: List<String> = emptyList(),
    @SerializedName("experience_level") val experienceLevel: String = "",
    @SerializedName("interest_tags") val interestTags: List<String> = emptyList(),
    @SerializedName("fetish_tags") val fetishTags: List<String> = emptyList(),
) {
    /**
     * Checks only the four strings and the play and reject lists, so a circle holding just role
     * positions, experience level or tags still reports false.
     */
    fun filled(): Boolean =
        experience.isNotBlank() || seeking.isNotBlank() ||
            purpose.isNotBlank() || preference.isNotBlank() ||
            play.isNotEmpty() || reject.isNotEmpty()
}
