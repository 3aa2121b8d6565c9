/*
 * Lays out a padded settings card with three labeled switches, each bound two-way to a
 * MutableState the caller owns, so toggling a switch writes straight back into that state and the
 * card recomposes with the new value.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brirerex.app.ui.theme.lightDivider

@Composable
internal fun ColumnScope.RecommendSettings(
    showInCommunity: MutableState<Boolean>,
    allowRecommend: MutableState<Boolean>,
    stealthMode: MutableState<Boolean>,
) {
    // Fills the available width with 16dp padding on every side.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionHeader("推荐设置", "决定谁能看到你")
        Spacer(Modifier.height(10.dp))
        // Each SwitchRow is given the current value, and its callback only assigns the new one
        // back to the same state.
        SwitchRow(
            "在社区中展示我",
            showInCommunity.value,
        ) { showInCommunity.value = it }
        // Dividers sit only between rows, so three switches get two dividers.
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = lightDivider)
        SwitchRow(
            "接收推荐提醒",
            allowRecommend.value,
        ) { allowRecommend.value = it }
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = lightDivider)
        SwitchRow(
            "隐身模式（不出现在访客记录）",
            stealthMode.value,
        ) { stealthMode.value = it }
    }
}
