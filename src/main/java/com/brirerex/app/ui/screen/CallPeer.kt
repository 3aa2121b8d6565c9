/*
 * Immutable record of peer display fields, each defaulting to empty string or zero.
 */
package com.brirerex.app.ui.screen

data class CallPeer(
    val nickname: String = "",
    val avatar: String = "",
    val genderAgeRole: String = "",
    val distance: String = "",
    val peerId: Int = 0,
)
