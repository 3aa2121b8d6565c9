/*
 * Renders the Discover list's error row: a muted message above a text button that calls
 * loadDiscover with the currently selected filter. The screen's shared MutableState holders are
 * passed straight through to loadDiscover, so a retry works on the same loading, failure, hint,
 * notice, list and paging state that the rest of the screen reads.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope

/** 加载失败态：提示文字 + 重试按钮，重试时按当前筛选重新加载第一页。 */
@Composable
internal fun LazyItemScope.DiscoverScreenFailedItem(
    scope: CoroutineScope,
    context: Context,
    filter: MutableState<String>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    emptyHint: MutableState<String?>,
    notice: MutableState<String?>,
    list: MutableState<List<V1DiscoverItem>>,
    page: MutableState<Int>,
    maxPage: MutableState<Int>
) {
    Column(modifier = Modifier.padding(horizontal = SPACE_H)) {
        Text(text = "加载失败，请检查网络", color = textSub, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        // Reading filter.value inside the click lambda uses the filter at tap time, not the one
        // captured when this item was composed. The literal 1 and false are passed as the page and
        // final arguments.
        TextButton(onClick = {
            val f = filter.value
            loadDiscover(scope, loadingMore, loading, failed, context, emptyHint, notice, list, page, maxPage, f, 1, false)
        }) { Text("重试") }
    }
}
