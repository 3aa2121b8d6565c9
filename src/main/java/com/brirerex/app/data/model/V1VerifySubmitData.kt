package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 认证提交结果。 */
data class V1VerifySubmitData(
    val ok: Boolean = false,
    val pending: Boolean = false,
    val certifications: V1Certifications = V1Certifications(),
    val requests: Map<String, V1CertRequest> = emptyMap(),
    @SerializedName("profile_score") val profileScore: Int = 0,
)
