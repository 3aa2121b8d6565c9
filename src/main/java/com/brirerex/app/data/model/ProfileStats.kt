/*
 * Holds a profile's four activity counts, each defaulting to zero.
 */
package com.brirerex.app.data.model

data class ProfileStats(
    val posts: Int = 0,
    val followers: Int = 0,
    val following: Int = 0,
    val likes: Int = 0,
)
