/*
 * Response envelope carrying optional perks data alongside a success flag, message and integer
 * code.
 */
package com.brirerex.app.data.model

data class PerksResp(
    val success: Boolean = false,
    val data: PerksData? = null,
    val msg: String? = null,
    val code: Int = 0
)
