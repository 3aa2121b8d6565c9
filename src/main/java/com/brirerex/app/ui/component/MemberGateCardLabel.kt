/*
 * Shows a bold single-line membership offer label in the main text color, meant as content inside
 * a Row-based card or button.
 */
package com.brirerex.app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.brirerex.app.ui.theme.textMain

internal val memberGateCardLabel: @Composable RowScope.() -> Unit = {
    Text("开通 38 元永久会员", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
