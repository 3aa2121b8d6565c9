/*
 * Renders the Discover list's header row as one lazy-list item: a tappable chip for each entry of
 * DISCOVER_FILTERS, then two amber icons pushed to the right edge, with a divider beneath. The
 * class keeps no state of its own. It holds references to the screen's shared MutableState values
 * and passes them through, so a chip tap can switch filter.value and start a fresh first-page load
 * that writes into the same list, page and loading flags the screen reads. The "same-city" key
 * goes through switchToSameCity, which also gets the permission launcher. Every other key is set
 * directly before loadDiscover runs.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.ui.theme.Amber
import com.brirerex.app.ui.theme.BrandYellow
import com.brirerex.app.ui.theme.FS_BODY
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.TextMain
import com.brirerex.app.ui.theme.TextSub
import kotlinx.coroutines.CoroutineScope

internal class DiscoverFilterItemContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val filter: MutableState<String>,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val emptyHint: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val list: MutableState<List<V1DiscoverItem>>,
    private val page: MutableState<Int>,
    private val maxPage: MutableState<Int>,
) {
    /**
     * As an operator, invoke lets an instance be called like a function with the item scope.
     * with(itemScope) makes that scope the receiver, though the body uses none of its members.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
            // 子筛选 chip + 闪电与钻石图标
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = SPACE_H, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Each entry destructures into a key, which is compared with filter.value, and a
                // label shown as text. List order sets chip order from left to right. If
                // filter.value matches no key, no chip is highlighted.
                DISCOVER_FILTERS.forEach { (key, label) ->
                    val active = filter.value == key
                    Column(
                        Modifier
                            .clickable {
                                // Tapping the chip that is already active does nothing, so the
                                // current filter is never reloaded or its paging reset from here.
                                if (filter.value == key) return@clickable
                                // For same-city, filter.value is not changed on this line. The
                                // whole switch, including the filter state and permLauncher, is
                                // handed to switchToSameCity.
                                if (key == "same-city") {
                                    switchToSameCity(
                                        context, scope, permLauncher,
                                        filter, loadingMore, loading, failed, emptyHint, notice,
                                        list, page, maxPage,
                                    )
                                } else {
                                    // The filter is set before the load starts, so the chip
                                    // highlights at once and the request below uses the same key.
                                    filter.value = key
                                    // Always asks for page 1 of the new key. For example, tapping
                                    // a chip while page is 3 requests page 1 again, with list,
                                    // page and maxPage passed for the load to update.
                                    loadDiscover(
                                        scope, loadingMore, loading, failed, context, emptyHint, notice,
                                        list, page, maxPage, key, 1, false,
                                    )
                                }
                            }
                            .padding(end = 22.dp, bottom = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = label,
                            fontSize = if (active) FS_SUB else FS_BODY,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                            color = if (active) TextMain else TextSub,
                        )
                        // The spacer is drawn for every chip, so changing selection only adds or
                        // removes the underline below it.
                        Spacer(Modifier.height(6.dp))
                        if (active) {
                            // A 24×3dp rounded BrandYellow bar marks the active chip.
                            Box(
                                Modifier
                                    .width(24.dp)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(BrandYellow),
                            )
                        }
                    }
                }
                // The weighted spacer takes all leftover width and pushes both icons to the right
                // end of the row.
                Spacer(Modifier.weight(1f))
                // The icons have no click handler and a null contentDescription, so accessibility
                // services treat them as decorative.
                Icon(
                    Icons.Filled.FlashOn,
                    contentDescription = null,
                    tint = Amber,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(10.dp))
                Icon(
                    Icons.Filled.Diamond,
                    contentDescription = null,
                    tint = Amber,
                    modifier = Modifier.size(20.dp),
                )
            }
            // The divider sits below the row, inside the same lazy item.
            ListDivider()
        }
}
