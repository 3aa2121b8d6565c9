package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brirerex.app.data.model.V1PairItem

internal class MatchPairItemContent(
    private val items: List<Any>,
    private val onOpenChat: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the list holds anything other than V1PairItem.
        val item = items[i] as V1PairItem
        // The chat opens by the pair's id, not by its list index.
        PairRow(item, { onOpenChat(item.id) })
    }
}
