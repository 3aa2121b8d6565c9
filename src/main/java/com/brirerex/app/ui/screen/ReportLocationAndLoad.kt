/*
 * Calls LocationHelper.report with the context, then checks the filter state; only when it equals
 * same-city does it start a discover load, and any other filter leaves the list untouched here.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.util.LocationHelper
import kotlinx.coroutines.CoroutineScope

// 上报定位；若当前筛选为同城，则从第 1 页起重新加载。
suspend fun reportLocationAndLoad(
  context: Context,
  filter: MutableState<String>,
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
  LocationHelper.report(context)
  if (filter.value == "same-city") {
    // Passes the filter literal and page 1 explicitly rather than reading filter.value or
    // page.value.
    loadDiscover(scope, loadingMore, loading, failed, context, emptyHint, notice, list, page, maxPage, "same-city", 1, false)
  }
}
