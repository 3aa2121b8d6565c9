/*
 * Envelope pairing PayConfirmData with a success flag, optional message and numeric code.
 */
package com.brirerex.app.data.model

data class PayConfirmResp(
    val success: Boolean = false,
    val data: PayConfirmData? = null,
    val msg: String? = null,
    val code: Int = 0
)
