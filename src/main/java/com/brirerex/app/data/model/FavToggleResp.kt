/*
 * Wraps a favorite toggle result with a success flag, message and integer code.
 */
package com.brirerex.app.data.model

data class FavToggleResp(
    val success: Boolean = false,
    val data: FavToggleData? = null,
    val msg: String? = null,
    val code: Int = 0,
)
