/*
 * Wraps VersionInfo with a success flag, message and code; data and msg default to null.
 */
package com.brirerex.app.data.model

data class VersionResp(
    val success: Boolean = false,
    val data: VersionInfo? = null,
    val msg: String? = null,
    val code: Int = 0
)
