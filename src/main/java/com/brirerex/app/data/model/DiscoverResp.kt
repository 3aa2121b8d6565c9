package com.brirerex.app.data.model

/** 发现页响应 */
data class DiscoverResp(
    val success: Boolean = false,
    val data: DiscoverData? = null,
    val msg: String? = null,
    val code: String? = null,
)
