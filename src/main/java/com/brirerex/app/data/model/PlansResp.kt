/*
 * Response envelope carrying optional plan data alongside a success flag, message and integer
 * code.
 */
package com.brirerex.app.data.model

data class PlansResp(
    val success: Boolean = false,
    val data: PlansData? = null,
    val msg: String? = null,
    val code: Int = 0
)
