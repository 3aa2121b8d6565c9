/*
 * Sends the picked role tags as an onboarding step and returns the server response.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1OnboardingStep
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun saveRoleTags(picked: List<String>): V1Resp<V1OnboardingStep> =
    ApiProvider.apiV1.onboardingRoleTags(picked)
