/*
 * Holds one invite entry parsed from JSON, where Gson maps invitee_id and time_ago onto camel-case
 * fields.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class InviteRecord(
    val id: Int = 0,
    val amount: Double = 0.0,
    val status: String = "pending",
    val nickname: String = "",
    @SerializedName("invitee_id") val inviteeId: Int = 0,
    @SerializedName("time_ago") val timeAgo: String = "",
)
