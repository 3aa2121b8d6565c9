/*
 * Has the same fields and JSON keys as ConvPeer, and serves as the peer summary inside
 * ConversationItem.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class ConvPeerBrief(
    @SerializedName("peer_id") val peerId: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val verified: Boolean = false,
    val online: Boolean = false,
    @SerializedName("last_active") val lastActive: String = "",
    @SerializedName("is_member") val isMember: Boolean = false,
)
