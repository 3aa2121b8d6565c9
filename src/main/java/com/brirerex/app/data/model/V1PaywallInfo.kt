package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** paywall 信息 */
data class V1PaywallInfo(
    val needed: Boolean = false,
    @SerializedName("gate_enabled") val gateEnabled: Boolean = false,
    @SerializedName("is_member") val isMember: Boolean = false,
    val title: String = "终身会员",
    val price: Double = 199.0,
    @SerializedName("price_origin") val priceOrigin: String = "",
    @SerializedName("basic_price") val basicPrice: Double = 0.0,
    @SerializedName("basic_days") val basicDays: Int = 0,
    @SerializedName("pay_ready") val payReady: Boolean = false,
    @SerializedName("pay_methods") val payMethods: List<String> = emptyList(),
    @SerializedName("giveup_text") val giveupText: String = "暂时放弃，先逛逛",
    val perks: List<String> = emptyList()
)
