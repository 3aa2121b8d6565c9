/*
 * Holds comment HTML and a count, defaulting to an empty string and zero.
 */
package com.brirerex.app.data.model

data class CommentData(
    val html: String = "",
    val count: Int = 0
)
