/*
 * Wraps an optional Profile, which is null when none is set.
 */
package com.brirerex.app.data.model

data class V1ProfileData(
    val profile: Profile? = null
)
