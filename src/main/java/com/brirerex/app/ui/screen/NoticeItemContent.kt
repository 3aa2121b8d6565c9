/*
 * Builds a lazy list item renderer that draws the notice at each index as a NoticeRow.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brirerex.app.data.model.NoticeItem

fun noticeItemContent(
    items: List<NoticeItem>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    NoticeRow(
        items[index],
    )
}
