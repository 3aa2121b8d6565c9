/*
 * Membership state carried by PayConfirmData, with snake_case keys mapped through Gson
 * @SerializedName.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class PayMember(
    @SerializedName("is_member") val isMember: Boolean = false,
    val level: String = "",
    @SerializedName("level_label") val levelLabel: String = "",
    val expire: String = ""
)
