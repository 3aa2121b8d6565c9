/*
 * Describes one payment option decoded from JSON by Gson.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields default to empty strings, so missing JSON keys stay non-null.
 */
data class PayMethod(
    val type:    String = "",
    val account: String = "",
    @SerializedName("qr") val qr: String = "",
    @SerializedName("bank_name") val bankName: String = "",
    @SerializedName("bank_card") val bankCard: String = "",
    @SerializedName("bank_holder") val bankHolder: String = "",
)
