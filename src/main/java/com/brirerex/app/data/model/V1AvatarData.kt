package com.brirerex.app.data.model

// --- Avatar ---
data class V1AvatarData(
    val avatar: String = "",
)
