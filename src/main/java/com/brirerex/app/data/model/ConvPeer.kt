/*
 * Describes the other participant of a full conversation; Gson maps the snake_case keys peer_id,
 * last_active and is_member onto these fields.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class ConvPeer(
    @SerializedName("peer_id") val peerId: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val verified: Boolean = false,
    val online: Boolean = false,
    @SerializedName("last_active") val lastActive: String = "",
    @SerializedName("is_member") val isMember: Boolean = false,
)
