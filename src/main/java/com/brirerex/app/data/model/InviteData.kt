/*
 * Invite program details: code, rate, settlement terms, totals and invite records.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName binds the JSON keys settle_days and min_withdraw to these properties.
 */
data class InviteData(
    val enabled: Boolean = true,
    val code: String = "",
    val rate: Double = 0.0,
    @SerializedName("settle_days") val settleDays: Int = 7,
    @SerializedName("min_withdraw") val minWithdraw: Double = 0.0,
    val invited: Int = 0,
    val total: Double = 0.0,
    val settled: Double = 0.0,
    val list: List<InviteRecord> = emptyList()
)
