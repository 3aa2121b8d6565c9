/*
 * Draws one rounded, tappable label for a list index, highlighted when its text equals the shared
 * bucket state. Tapping stores that label in the state, so every chip reading it recomposes with
 * the new selection.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

class BucketItemContent(
    private val items: List<String>,
    private val bucket: MutableState<String>
) {
@Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val label = items[index]
        // Selection compares strings, so duplicate labels would both show as selected.
        val sel = label == bucket.value
        // Clip comes before background so the fill takes the rounded shape, and clickable comes
        // before padding so the padded area responds too; remember(label) reuses one click lambda
        // until the label changes.
        Box(Modifier.clip(RoundedCornerShape(15.dp)).background(if (sel) brandYellow else cardSurface).clickable(onClick = remember(label) { { bucket.value = label } }).padding(horizontal = 13.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart) {
            Text(label, color = if (sel) textMain else textSub, fontSize = 12.5.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
        }
    }
}
