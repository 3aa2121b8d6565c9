/*
 * Wraps a success flag, optional comment data and optional message; defaults mean failure.
 */
package com.brirerex.app.data.model

data class CommentResp(
    val success: Boolean = false,
    val data: CommentData? = null,
    val msg: String? = null,
)
