/*
 * Summarises one conversation with the brief peer form; lastMessage is nullable, so callers must
 * handle its absence.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class ConversationItem(
    @SerializedName("conv_id") val convId: Int = 0,
    val peer: ConvPeerBrief = ConvPeerBrief(),
    @SerializedName("last_message") val lastMessage: ConvLastMessage? = null,
    val unread: Int = 0,
)
