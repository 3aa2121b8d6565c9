/*
 * Order-creation payload whose snake_case JSON keys map to camelCase properties through Gson
 * @SerializedName; unannotated fields such as amount match by name.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, e.g. plan falls back to "forever" and payMethods to an empty
 * list.
 */
data class PayCreateData(
    @SerializedName("order_id") val orderId: Int = 0,
    val amount: Double = 0.0,
    val plan: String = "forever",
    val title: String = "",
    @SerializedName("pay_url") val payUrl: String = "",
    @SerializedName("pay_ready") val payReady: Boolean = false,
    @SerializedName("trade_no") val tradeNo: String = "",
    val note: String = "",
    @SerializedName("pay_methods") val payMethods: List<PayMethod> = emptyList(),
    @SerializedName("service_wechat") val serviceWechat: String = "",
    @SerializedName("service_phone") val servicePhone: String = "",
    @SerializedName("service_qr") val serviceQr: String = ""
)
