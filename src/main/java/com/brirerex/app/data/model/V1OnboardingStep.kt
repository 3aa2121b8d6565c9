/*
 * Holds one onboarding step's answers, a subset of V1OnboardingState's fields with the same
 * role_tags key mapping.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1OnboardingStep(
    val step: Int = 0,
    val age: Int? = null,
    val adult: Boolean? = null,
    @SerializedName("role_tags")
    val roleTags: List<String> = emptyList(),
)
