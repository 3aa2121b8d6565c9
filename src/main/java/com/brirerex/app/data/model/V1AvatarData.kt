/*
 * Wraps a single avatar string, which defaults to empty.
 */
package com.brirerex.app.data.model

data class V1AvatarData(
    val avatar: String = "",
)
