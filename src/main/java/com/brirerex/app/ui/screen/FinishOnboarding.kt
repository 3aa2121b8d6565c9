/*
 * Marks onboarding complete by handing runWithFallback the onboardingComplete and
 * onboardingCompleteGet calls. A failed response goes to setMessage, with a fixed text when msg is
 * blank, and only success calls onDemo.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1OnboardingDone
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

internal suspend fun finishOnboarding(
    setMessage: (String) -> Unit,
    onDemo: () -> Unit,
) {
    val r: V1Resp<V1OnboardingDone> = V1Call.runWithFallback(
        { ApiProvider.apiV1.onboardingComplete() },
        { ApiProvider.apiV1.onboardingCompleteGet() },
    )
    if (!r.ok) {
        setMessage(r.msg.ifBlank { "完成引导失败" })
        return
    }
    onDemo()
}
