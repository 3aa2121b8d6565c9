/*
 * Wraps the back callback in an icon button that draws the back arrow.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// 排行页顶栏的返回按钮
private class RankingBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The text argument is the icon's content description for accessibility; the auto-mirrored
        // arrow flips in right-to-left layouts.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
    }
}
