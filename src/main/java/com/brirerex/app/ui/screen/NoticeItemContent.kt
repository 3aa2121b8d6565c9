package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brirerex.app.data.model.NoticeItem

class NoticeItemContent(
    private val items: List<NoticeItem>,
) : @Composable
LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must be below items.size, or items[index] throws.
        NoticeRow(
            items[index],
        )
    }
}
