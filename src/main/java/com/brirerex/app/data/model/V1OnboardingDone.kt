/*
 * Holds a step number defaulting to 4, a member flag and a nested V1PaywallInfo built from its own
 * defaults.
 */
package com.brirerex.app.data.model

data class V1OnboardingDone(
    val step: Int = 4,
    val member: Boolean = false,
    val paywall: V1PaywallInfo = V1PaywallInfo(),
)
