package com.brirerex.app.data.model

// ===== 支付相关 =====
data class PayCreateResp(
    val success: Boolean = false,
    val data: PayCreateData? = null,
    val msg: String? = null,
    val code: Int = 0
)
