/*
 * Envelope for a follow-toggle reply; unlike FollowResp, code is an Int.
 */
package com.brirerex.app.data.model

data class FollowToggleResp(val success: Boolean = false, val data: FollowToggleData? = null, val msg: String? = null, val code: Int = 0)
