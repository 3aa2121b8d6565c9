/*
 * Holds the send result: a nullable message, an integer masked, and "mask_tip" mapped to maskTip.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class RoomSendData(
    val message: RoomMsg? = null,
    val masked: Int = 0,
    @SerializedName("mask_tip") val maskTip: String? = null
)
