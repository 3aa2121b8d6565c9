/*
 * Wraps a post and a callback into a no-argument function that passes the post's id to onOpenPost.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.Post

private class PostOpenAction(
    private val onOpenPost: (Int) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() { openPost() }
    fun openPost() { onOpenPost(post.id) }
}
