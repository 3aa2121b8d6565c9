package com.brirerex.app.data.model

/** 收藏夹响应（复用 Post 结构） */
data class FavoritesResp(
    val success: Boolean = false,
    val data: FavoritesData? = null,
    val msg: String? = null,
    val code: Int = 0,
)
