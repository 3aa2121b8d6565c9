package com.brirerex.app.data.model

/** 我的认证状态：认证结果与各项申请。 */
data class V1VerifyData(
    val certifications: V1Certifications = V1Certifications(),
    val requests: Map<String, V1CertRequest> = emptyMap(),
)
