package com.brirerex.app.data.model

/** 关注/粉丝数；mutual = 互相关注数 */
data class FollowCounts(val following: Int = 0, val followers: Int = 0, val mutual: Int = 0)
