/*
 * Wraps a block reply. Unlike AlbumResp, its code is a non-null Int defaulting to 0.
 */
package com.brirerex.app.data.model

data class BlockResp(
    val success: Boolean = false,
    val data: BlockData? = null,
    val msg: String? = null,
    val code: Int = 0
)
