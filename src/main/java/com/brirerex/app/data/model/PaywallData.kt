package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

// ═══════════════════════════════════════════════════════════════════════
// 付费墙响应数据
// ═══════════════════════════════════════════════════════════════════════
data class PaywallData(
    @SerializedName("is_member") val isMember:    Boolean = false,
    @SerializedName("member_on") val memberOn:    Boolean = false,
    @SerializedName("limits_on") val limitsOn:    Boolean = false,
    val level:         String = "free",
    @SerializedName("level_label") val levelLabel: String = "",
    val expire:        String = "",
    // 回复权限
    @SerializedName("reply_limit") val replyLimit: Int = -1,
    @SerializedName("reply_used")  val replyUsed:  Int = 0,
    @SerializedName("reply_left")  val replyLeft:  Int = -1,
    // 吃瓜权限
    @SerializedName("init_limit") val initLimit: Int = -1,
    @SerializedName("init_used")  val initUsed:  Int = 0,
    @SerializedName("init_left")  val initLeft:  Int = -1,
    // 套餐价格
    val price:         Double = 0.0,
    @SerializedName("basic_price") val basicPrice: Double = 0.0,
    @SerializedName("basic_days")  val basicDays:  Int = 0,
    @SerializedName("member_url")  val memberUrl:  String = "",
)
