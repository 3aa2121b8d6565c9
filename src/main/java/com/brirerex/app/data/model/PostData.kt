/*
 * Pairs a post with its comments; the post may be null and the comment list empty.
 */
package com.brirerex.app.data.model

data class PostData(
    val post: Post? = null,
    val comments: List<Comment> = emptyList()
)
