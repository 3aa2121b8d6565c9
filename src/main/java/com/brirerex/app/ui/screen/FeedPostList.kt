package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.Post
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the screen's state and callbacks into one object so the lazy list content can be passed
 * around. Each call forwards them to feedPostItems.
 */
internal class FeedPostList(private val tab: MutableState<String>, private val onOpenPost: (Int) -> Unit, private val context: Context, private val scope: CoroutineScope, private val snackbar: SnackbarHostState, private val postsState: MutableState<List<Post>>) : (LazyListScope) -> Unit { override fun invoke(it: LazyListScope) { feedPostItems(tab, onOpenPost, context, scope, snackbar, postsState, it) } }

/**
 * The feed's post items: one card per post, keyed by id, each built by FeedScreenItemContent.
 */
internal fun feedPostItems(tab: MutableState<String>, onOpenPost: (Int) -> Unit, context: Context, scope: CoroutineScope, snackbar: SnackbarHostState, postsState: MutableState<List<Post>>, listScope: LazyListScope) {
    val list = postsState.value
    listScope.items(list.size, key = { list[it].id }) { i -> FeedScreenItemContent(list, onOpenPost, context, scope, postsState, snackbar)(this, i) }
}
