/*
 * Builds the item content for a lazy list, showing one companion bubble per message.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brirerex.app.data.model.V1CompanionMsg

/**
 * Each index must be within items, or the list lookup throws.
 */
private fun companionItemContent(
    items: List<V1CompanionMsg>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    CompanionBubble(items[index])
}
