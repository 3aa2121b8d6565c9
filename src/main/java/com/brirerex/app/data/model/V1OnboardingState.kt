/*
 * Holds a user's onboarding progress parsed from JSON, and SerializedName maps the snake_case keys
 * onto camelCase properties.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values; age and adult
 * default to null rather than zero or false.
 */
data class V1OnboardingState(
    val step: Int = 0,
    @SerializedName("needs_onboarding")
    val needsOnboarding: Boolean = false,
    val completed: Boolean = false,
    val gender: String = "",
    @SerializedName("gender_other")
    val genderOther: String = "",
    @SerializedName("birth_date")
    val birthDate: String = "",
    val age: Int? = null,
    val adult: Boolean? = null,
    @SerializedName("role_tags")
    val roleTags: List<String> = emptyList(),
    @SerializedName("quiz_done")
    val quizDone: Boolean = false,
)
