/*
 * Unlike the plans and perks envelopes, code here is a nullable String rather than an Int.
 */
package com.brirerex.app.data.model

data class PmSendResp(
    val success: Boolean = false,
    val data: PmSendData? = null,
    val msg: String? = null,
    val code: String? = null
)
