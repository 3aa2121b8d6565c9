/*
 * Holds a conversation id read from conv_id, a ConvMessage that defaults to an empty one, and an
 * unread count.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class PmSendData(
    @SerializedName("conv_id") val convId: Int = 0,
    val message: ConvMessage = ConvMessage(),
    val unread: Int = 0
)
