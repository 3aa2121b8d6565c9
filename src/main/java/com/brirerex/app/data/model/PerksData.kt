package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

// ── 权益状态 ─────────────────────────
data class PerksData(
    @SerializedName("is_member")   val isMember:   Boolean = false,
    val level:  String = "free",
    @SerializedName("level_label") val levelLabel: String  = "",
    val badge:    String = "",
    val expire:   String = "",
    @SerializedName("can_original") val canOriginal: Boolean = false,
    @SerializedName("reply_limit")  val replyLimit: Int = -1,
    @SerializedName("reply_left")   val replyLeft:  Int = -1,
    @SerializedName("init_limit")   val initLimit:  Int = -1,
    @SerializedName("init_left")    val initLeft:   Int = -1,
)
