package com.brirerex.app.data.model

/** 话题：id / 名称 / slug / 计数。 */
data class V1Topic(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val count: Int = 0,
)
