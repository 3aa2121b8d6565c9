/*
 * Liked flag and count; missing fields default to false and zero.
 */
package com.brirerex.app.data.model

data class LikeData(
    val liked: Boolean = false,
    val count: Int = 0,
)
