/*
 * Draws one square grid cell: a cropped thumbnail, a dim layer when the photo is selected, and a
 * corner badge showing its selection number. Tapping the cell toggles the photo's uri in the
 * shared selected list, up to maxCount entries. When the list is full, tapping a new photo writes
 * a limit message to tip. The badge number comes from the uri's position in selected, so it
 * updates whenever that list changes.
 */
package com.brirerex.app.ui.screen

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain

/**
 * Runs inside a lazy grid item. index must be valid for items, or the lookup throws.
 */
@Composable
internal fun LazyGridItemScope.PhotoGridItemContent(
    index: Int,
    items: List<LocalPhoto>,
    selected: SnapshotStateList<Uri>,
    maxCount: Int,
    tip: MutableState<String?>,
) {
    val photo = items[index]
    // Gives the uri's position in selected, or -1 when it is absent. With selected = [a, b, c] and
    // this photo b, order is 1 and the badge shows 2. Because selected is snapshot state, removing
    // a recomposes this cell and b's badge becomes 1.
    val order = selected.indexOf(photo.uri)
    val isSelected = order >= 0
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clickable(onClick = remember(maxCount, photo) {
                photoClickAction(
                    photo = photo,
                    selected = selected,
                    maxCount = maxCount,
                    tip = tip
                )
            }),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = photo.uri,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(3.dp))
                .background(surfaceMuted),
            contentScale = ContentScale.Crop
        )
        // Draws a translucent black layer over the thumbnail to mark selected cells.
        if (isSelected) {
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Color(0x33_000000))
            )
        }
        // Badge showing the 1-based selection order
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (isSelected) brandYellow else Color(0x66_000000)),
            contentAlignment = Alignment.Center
        ) {
            // Unselected cells keep the darker circle but show empty text.
            Text(
                text = if (isSelected) "${order + 1}" else "",
                color = textMain,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Builds a toggle: a selected uri is removed, and an unselected one is appended while fewer than
 * maxCount are chosen, so a new pick gets the highest number. Both of these paths clear tip. At
 * the cap, for example maxCount 9 with 9 selected, tapping a new photo adds nothing and only sets
 * tip to a message containing the limit.
 */
private fun photoClickAction(photo: LocalPhoto, selected: SnapshotStateList<Uri>, maxCount: Int, tip: MutableState<String?>): () -> Unit = {
    val uri = photo.uri
    if (uri in selected) { selected.remove(uri); tip.value = null }
    else if (selected.size < maxCount) { selected.add(uri); tip.value = null }
    else { tip.value = "最多选 $maxCount 张" }
}
