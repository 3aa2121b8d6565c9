/*
 * Wraps an album reply: a success flag, optional data, a message, and a string code.
 */
package com.brirerex.app.data.model

data class AlbumResp(
    val success: Boolean = false,
    val data: AlbumData? = null,
    val msg: String? = null,
    val code: String? = null
)
