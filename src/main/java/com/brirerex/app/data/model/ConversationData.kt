/*
 * Holds one conversation's full payload, returned inside ConversationResp.data, combining peer
 * details, messages, unread count and reveal state.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class ConversationData(
    @SerializedName("conv_id") val convId: Int = 0,
    val peer: ConvPeer = ConvPeer(),
    val messages: List<ConvMessage> = emptyList(),
    val unread: Int = 0,
    val reveal: ConvReveal = ConvReveal(),
)
