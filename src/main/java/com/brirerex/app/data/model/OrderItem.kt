/*
 * One order row read by Gson, with the trade number and timestamps taken from snake_case keys.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class OrderItem(
    val id: Int = 0,
    val amount: Double = 0.0,
    val status: String = "",
    @SerializedName("trade_no") val tradeNo: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("paid_at") val paidAt: String = "",
)
