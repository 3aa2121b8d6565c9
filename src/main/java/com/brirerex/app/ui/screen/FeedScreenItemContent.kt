/*
 * Renders one feed post as a PostCard and routes its open, copy, hide, report and block actions to
 * separate helpers, passing the shared scope and snackbar through.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.Post
import kotlinx.coroutines.CoroutineScope

internal class FeedScreenItemContent(private val items: List<Post>, private val onOpenPost: (Int) -> Unit, private val context: Context, private val scope: CoroutineScope, private val postsState: MutableState<List<Post>>, private val snackbar: SnackbarHostState) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Indexes the list snapshot given at construction, so i must lie within its bounds;
        // filtering postsState leaves this list unchanged.
        val p = items[i]
        PostCard(
            p = p,
            onOpen = OpenPostAction(p, onOpenPost),
            onCopy = { copyText(context, p.content) },
            // Hides the post locally by dropping it from the list
            onNotInterested = { postsState.value = postsState.value.filter { it.id != p.id } },
            onReport = { report(scope, snackbar, p.id) },
            onBlock = { block(scope, snackbar, p.author?.id ?: 0) },
        )
    }
}
