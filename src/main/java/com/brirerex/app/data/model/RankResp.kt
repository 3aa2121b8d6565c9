/*
 * Ranking response envelope; data stays null when absent, code defaults to zero.
 */
package com.brirerex.app.data.model

data class RankResp(
    val success: Boolean = false,
    val data: RankData? = null,
    val msg: String? = null,
    val code: Int = 0,
)
