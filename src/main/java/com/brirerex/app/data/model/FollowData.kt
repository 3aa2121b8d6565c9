/*
 * Holds one user's follow list of UserRow entries plus their counts.
 */
package com.brirerex.app.data.model

data class FollowData(val type: String = "following", val uid: Int = 0, val list: List<UserRow> = emptyList(), val counts: FollowCounts = FollowCounts())
