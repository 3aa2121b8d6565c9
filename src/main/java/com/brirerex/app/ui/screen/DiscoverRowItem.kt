/*
 * Builds a row of three entry cards with vertical rules between them, followed by a divider. The
 * second card switches the list filter and reloads, and the third calls the caller's invite
 * callback. It takes the same state holders as DiscoverLoadingItem and passes them to
 * loadDiscover, so the caller can give both composables one shared set of state.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.ui.theme.SPACE_H
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.DiscoverRowItem(
    scope: CoroutineScope,
    context: Context,
    onOpenInvite: () -> Unit,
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
    // 功能区:三个入口卡片,以竖线分隔
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SPACE_H),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This card is always drawn active and its click does nothing. The active flag is a
        // constant for all three cards and is not derived from filter.
        FunctionCard(label = "高优专区", icon = Icons.Filled.Diamond, active = true, onClick = {})
        VerticalRule(modifier = Modifier.padding(vertical = 14.dp), height = 38.dp)
        // filter is set before loadDiscover runs, so later load-more clicks in the footer read
        // "new". The positional arguments follow the named order used in DiscoverLoadingItem, with
        // filter "new", nextPage 1 and append false.
        FunctionCard(label = "新人推荐", icon = Icons.Filled.Star, active = false, onClick = {
            filter.value = "new"
            loadDiscover(scope, loadingMore, loading, failed, context, emptyHint, notice, list, page, maxPage, "new", 1, false)
        })
        VerticalRule(modifier = Modifier.padding(vertical = 14.dp), height = 38.dp)
        FunctionCard(label = "邀请有礼", icon = Icons.Filled.CardGiftcard, active = false, onClick = { onOpenInvite() })
    }
    // The divider sits outside the Row, so it is drawn below the cards rather than as a fourth
    // item beside them.
    ListDivider()
}
