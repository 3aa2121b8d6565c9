/*
 * Sends the selected gender, the trimmed free-text gender and the age to the onboarding API, and
 * returns its result unchanged.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.ApiProvider

internal suspend fun saveGenderBirth(
    age: Int,
    genderState: MutableState<String>,
    genderOtherState: MutableState<String>,
) = ApiProvider.apiV1.onboardingGenderBirth(
    genderState.value,
    genderOtherState.value.trim(),
    age,
)
