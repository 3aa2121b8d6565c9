/*
 * Draws the footer of the discover list and drives paging. While loadingMore is true it shows a
 * small spinner. Otherwise it shows a text button that asks loadDiscover for the page after the
 * current one. Each list state is passed in as a caller-owned MutableState, so loadDiscover
 * receives the holders themselves rather than copies of their values.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.brandYellow
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter except scope and context is a state holder. Only filter is unwrapped: it is read
 * at click time and passed on as a plain string.
 */
@Composable
fun LazyItemScope.DiscoverLoadingItem(
    scope: CoroutineScope,
    context: Context,
    loadingMore: MutableState<Boolean>,
    filter: MutableState<String>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    emptyHint: MutableState<String?>,
    notice: MutableState<String?>,
    list: MutableState<List<V1DiscoverItem>>,
    maxPage: MutableState<Int>
) {
    // 列表底部:加载中显示进度圈,否则显示加载下一页的按钮
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SPACE_H, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        when {
            // Reading loadingMore.value here subscribes this composable to it, so a change of the
            // flag makes it recompose and switch between spinner and button.
            loadingMore.value -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = brandYellow,
                    strokeWidth = 2.dp
                )
            }
            else -> {
                // nextPage is computed from page.value when the button is clicked, so page 3
                // requests 4. The call passes append = true, unlike the filter switch in
                // DiscoverRowItem, which passes false.
                TextButton(onClick = {
                    loadDiscover(
                        scope = scope,
                        loadingMore = loadingMore,
                        loading = loading,
                        failed = failed,
                        context = context,
                        emptyHint = emptyHint,
                        notice = notice,
                        list = list,
                        page = page,
                        maxPage = maxPage,
                        filter = filter.value,
                        nextPage = page.value + 1,
                        append = true
                    )
                }) { Text("加载更多", color = brandYellow) }
            }
        }
    }
}
