/*
 * Reports the device location, then requests the first same-city page of the Discover list into
 * the shared list and paging state.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.util.LocationHelper
import kotlinx.coroutines.CoroutineScope

/**
 * 上报定位后加载同城列表第一页。
 */
internal suspend fun reportLocationAndLoadSameCity(
    context: Context,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    emptyHint: MutableState<String?>,
    notice: MutableState<String?>,
    list: MutableState<List<V1DiscoverItem>>,
    page: MutableState<Int>,
    maxPage: MutableState<Int>,
) {
    // The report runs first, so the same-city load below is requested only after this call
    // returns.
    LocationHelper.report(context)
    loadDiscover(
        scope, loadingMore, loading, failed, context, emptyHint, notice,
        list, page, maxPage, "same-city", 1, false,
    )
}
