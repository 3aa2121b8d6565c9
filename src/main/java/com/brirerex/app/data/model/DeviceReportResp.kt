package com.brirerex.app.data.model

/** 设备上报响应 */
data class DeviceReportResp(
    val success: Boolean = false,
    val msg: String? = null,
    val code: Int = 0,
)
