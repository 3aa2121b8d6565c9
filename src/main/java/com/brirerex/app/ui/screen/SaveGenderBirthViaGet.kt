/*
 * Sends the same values as saveGenderBirth, with the free-text gender trimmed, through
 * onboardingGenderBirthGet instead, and returns its result unchanged.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.ApiProvider

internal suspend fun saveGenderBirthViaGet(
    age: Int,
    genderState: MutableState<String>,
    genderOtherState: MutableState<String>,
) = ApiProvider.apiV1.onboardingGenderBirthGet(
    genderState.value,
    genderOtherState.value.trim(),
    age,
)
