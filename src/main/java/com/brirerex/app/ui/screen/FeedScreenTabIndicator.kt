/*
 * Draws the selected tab's underline as a rounded bar, 3 dp tall and inset 13 dp on each side,
 * moved under the chosen tab by tabIndicatorOffset.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brirerex.app.ui.theme.brandYellow

/**
 * selIdx is fixed when the object is built and is not read from tab state, so a new selection
 * needs a new instance; -1 or an index past the end draws nothing.
 */
internal class FeedScreenTabIndicator(private val selIdx: Int) {
    // Draws the indicator only when the selected index has a matching tab position
    @Composable
    operator fun invoke(positions: List<TabPosition>) { if (selIdx in positions.indices) Box(Modifier.tabIndicatorOffset(positions[selIdx]).padding(horizontal = 13.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(brandYellow)) }
}
