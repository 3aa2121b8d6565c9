/*
 * Two thin separators share the theme's stroke color and a 0.6 dp thickness: a horizontal divider
 * inset from both sides, and a vertical bar of fixed height.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.stroke

@Composable
fun ListDivider(modifier: Modifier = Modifier, indent: Dp = SPACE_H) {
    // Padding is chained after the caller's modifier, so the indent trims both ends; passing 0.dp
    // gives a full-width line.
    HorizontalDivider(
        modifier = modifier.padding(horizontal = indent),
        thickness = 0.6.dp,
        color = stroke,
    )
}

@Composable
fun VerticalRule(modifier: Modifier = Modifier, height: Dp = 40.dp) {
    // The width sets the bar's thickness and the background paints it, so the bar shows only with
    // a nonzero height.
    Box(
        modifier
            .width(0.6.dp)
            .height(height)
            .background(stroke),
    )
}
