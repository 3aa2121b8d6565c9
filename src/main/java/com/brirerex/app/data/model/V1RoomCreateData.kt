/*
 * Result of creating a room, with a status that defaults to pending.
 */
package com.brirerex.app.data.model

data class V1RoomCreateData(
    val id: Int = 0,
    val status: String = "pending",
)
