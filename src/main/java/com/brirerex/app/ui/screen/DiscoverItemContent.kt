/*
 * Renders one discover row: the item at index and the current refState value feed the card, whose
 * callbacks pass the item's id to the open-user, open-chat and notRecommend handlers, and a
 * divider follows.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.data.model.V1Ref
import kotlinx.coroutines.CoroutineScope

// 列表 item content：推荐卡 + 分隔线。
internal class DiscoverItemContent(
  private val items: List<V1DiscoverItem>,
  private val onOpenUser: (Int) -> Unit,
  private val onOpenChat: (Int) -> Unit,
  private val scope: CoroutineScope,
  private val context: Context,
  private val refState: MutableState<V1Ref>,
  private val listState: MutableState<List<V1DiscoverItem>>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val item = items[index]
    // The value is read during composition, so a ref change recomposes this row.
    val ref = refState.value
    DiscoverCard(
      u = item,
      ref = ref,
      onClick = { onOpenUser(item.id) },
      onChat = { onOpenChat(item.id) },
      onNotRecommend = { notRecommend(scope, context, listState, item.id) },
    )
    ListDivider()
  }
}
