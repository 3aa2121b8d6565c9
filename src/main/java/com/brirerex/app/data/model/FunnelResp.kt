/*
 * Minimal reply holding only a success flag and an optional message.
 */
package com.brirerex.app.data.model

data class FunnelResp(val success: Boolean = false, val msg: String? = null)
