/*
 * Suspends on the v1 onboarding-state call and returns its response unchanged.
 */
package com.brirerex.app

import com.brirerex.app.data.model.V1OnboardingState
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun fetchOnboardingState(): V1Resp<V1OnboardingState> =
    ApiProvider.apiV1.onboardingState()
