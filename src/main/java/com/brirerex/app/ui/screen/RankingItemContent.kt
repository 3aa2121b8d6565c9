/*
 * Draws one ranking entry: casts the item at the index to RankRow, builds its click handler once,
 * then draws the card and a divider below it.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brirerex.app.data.model.RankRow
import com.brirerex.app.ui.theme.SPACE_H

// 排行列表的单项：会员行卡片加分隔线
private class RankingItemContent(private val items: List<Any?>, private val onOpenUser: (Int) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws ClassCastException if the list holds anything other than RankRow.
        val row = items[index] as RankRow
        // Keyed on callback and row, so the same handler instance is reused until either changes.
        val onClick = remember(onOpenUser, row) { RankRowClick(onOpenUser, row) }
        RankRowCard(row, onClick)
        ListDivider(Modifier, SPACE_H)
    }
}
