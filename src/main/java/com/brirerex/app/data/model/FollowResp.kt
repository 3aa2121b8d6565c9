/*
 * Envelope for a follow-list reply; data stays null unless the reply supplies it.
 */
package com.brirerex.app.data.model

data class FollowResp(val success: Boolean = false, val data: FollowData? = null, val msg: String? = null, val code: String? = null)
