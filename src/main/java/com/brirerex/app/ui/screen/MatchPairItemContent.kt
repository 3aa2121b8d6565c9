/*
 * Renders the pair at a lazy-list index as a PairRow whose click calls onOpenChat with that item's
 * id.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brirerex.app.data.model.V1PairItem

internal class MatchPairItemContent(
    private val items: List<V1PairItem>,
    private val onOpenChat: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        PairRow(item, { onOpenChat(item.id) })
    }
}
