package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brirerex.app.data.model.Post

// Renders one post row of the profile's post list and opens it on click.
class PostItemContent(
    private val items: List<Post>,
    private val onOpenPost: (Post) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val post = items[index]
        // Keyed on callback and post, so recompositions reuse the click lambda and rebuild it only
        // when either changes.
        val onClick = remember(onOpenPost, post) { { onOpenPost(post) } }
        PostCard(post, onClick)
    }
}
