/*
 * Result of a follow toggle: new following and mutual flags, updated counts.
 */
package com.brirerex.app.data.model

data class FollowToggleData(val following: Boolean = false, val mutual: Boolean = false, val counts: FollowCounts = FollowCounts())
