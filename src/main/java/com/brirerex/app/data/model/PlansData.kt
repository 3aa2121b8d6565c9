/*
 * Membership plan details, with snake_case JSON keys mapped to Kotlin property names through Gson
 * SerializedName annotations.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so an instance built with no arguments reads as a non-member at
 * level free, with zero prices and days, empty label and expire, and pay not ready.
 */
data class PlansData(
    @SerializedName("member_on") val memberOn: Boolean = false,
    @SerializedName("forever_price") val foreverPrice: Double = 0.0,
    @SerializedName("basic_price") val basicPrice: Double = 0.0,
    @SerializedName("basic_days") val basicDays: Int = 0,
    @SerializedName("is_member") val isMember: Boolean = false,
    val level: String = "free",
    @SerializedName("level_label") val levelLabel: String = "",
    val expire: String = "",
    @SerializedName("pay_ready") val payReady: Boolean = false
)
