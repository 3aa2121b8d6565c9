/*
 * Builds a click callback that passes the post's id to the open handler.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.Post

internal fun OpenPostAction(p: Post, onOpenPost: (Int) -> Unit): () -> Unit =
    { onOpenPost(p.id) }
