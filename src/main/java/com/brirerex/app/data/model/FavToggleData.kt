package com.brirerex.app.data.model

/** 收藏切换响应：返回当前是否已收藏 + 最新收藏数 */
data class FavToggleData(
    val faved: Boolean = false,
    val count: Int = 0,
)
