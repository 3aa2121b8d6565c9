/*
 * Renders the body of a feed page inside the padding a scaffold supplies: a scrollable tab row
 * bound to the shared tab state, then either a centered login message or a lazy list of posts with
 * an optional loading footer. All screen state comes in as MutableState objects owned by the
 * caller, so reading their values here makes the layout recompose whenever the caller or child
 * pieces change them.
 */
package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brirerex.app.data.model.Post
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textSub

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type taking PaddingValues, so callers can pass an instance
 * directly wherever a padding-consuming content lambda is expected.
 */
internal class FeedScreenContent(
    private val listState: LazyListState,
    private val onOpenPost: (Int) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val tab: MutableState<String>,
    private val needLogin: MutableState<Boolean>,
    private val posts: MutableState<List<Post>>,
    private val snackbar: SnackbarHostState,
    private val loading: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Column(Modifier.padding(padding)) {
            // Unknown tab keys fall back to the first tab
            val selected = TABS.indexOfFirst { it.first == tab.value }.coerceAtLeast(0)
            // The indicator is built from the same selected index, and the empty divider lambda
            // suppresses the row's default divider line.
            ScrollableTabRow(
                selectedTabIndex = selected,
                containerColor = pageBg,
                contentColor = brandYellow,
                edgePadding = 16.dp,
                indicator = { positions -> FeedScreenTabIndicator(selected)(positions) },
                divider = {},
                tabs = { FeedScreenTabs(tab)() },
            )

            // The prompt appears only when login is required and no posts are held, so posts
            // already loaded stay visible even when needLogin is true.
            if (needLogin.value && posts.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("该频道需要登录后查看", color = textSub) }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(), state = listState,
                    contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp),
                ) {
                    // FeedPostList adds its items into this LazyListScope receiver and shares the
                    // same tab and posts state.
                    FeedPostList(tab, onOpenPost, context, scope, snackbar, posts)(this)
                    // Appended after the post items, so the footer shows at the end of the list
                    // while loading is true.
                    if (loading.value) { item { LoadingFooter() } }
                }
            }
        }
    }
}
