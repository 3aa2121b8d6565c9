/*
 * Shows the post at a given list index as a PostCard that opens it when clicked.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brirerex.app.data.model.Post

internal class MePostItem( private val items: List<Post>, private val onOpenPost: (Post) -> Unit ) {    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val post = items[index]
        // Keeps the same click lambda across recompositions until the callback or post changes.
        val onOpen = remember(onOpenPost, post) { { onOpenPost(post) } }
        PostCard(post, onOpen = onOpen)
    }
}
