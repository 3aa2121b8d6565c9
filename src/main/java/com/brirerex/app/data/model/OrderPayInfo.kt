/*
 * Payment details for one order, read by Gson: order_id, trade_no and pay_url use SerializedName,
 * and the other keys match the field names.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class OrderPayInfo(
    @SerializedName("order_id") val orderId: Int = 0,
    @SerializedName("trade_no") val tradeNo: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val plan: String = "",
    val title: String = "",
    val mode: String = "",
    @SerializedName("pay_url") val payUrl: String = "",
    val qr: String = "",
    val note: String = "",
)
