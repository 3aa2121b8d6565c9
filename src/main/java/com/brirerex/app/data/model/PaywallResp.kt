/*
 * Wraps paywall data with a success flag, message and code.
 */
package com.brirerex.app.data.model

data class PaywallResp(
    val success: Boolean = false,
    val data:    PaywallData? = null,
    val msg:     String? = null,
    val code:    Int = 0,
)
