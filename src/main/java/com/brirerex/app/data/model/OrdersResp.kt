/*
 * Response envelope with a success flag, a code, an optional message and a nullable OrdersData
 * payload.
 */
package com.brirerex.app.data.model

data class OrdersResp(val success: Boolean = false, val data: OrdersData? = null, val msg: String? = null, val code: Int = 0)
