/*
 * Joins the picked role tags with commas, so "a" and "b" become "a,b", for the GET onboarding
 * call.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1OnboardingStep
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun saveRoleTagsViaGet(picked: List<String>): V1Resp<V1OnboardingStep> =
    ApiProvider.apiV1.onboardingRoleTagsGet(picked.joinToString(","))
