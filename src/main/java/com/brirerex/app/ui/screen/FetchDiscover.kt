/*
 * Requests one page of discover results for a filter value through the shared v1 API client.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1DiscoverData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun fetchDiscover(filter: String, page: Int): V1Resp<V1DiscoverData> =
  ApiProvider.apiV1.discover(filter, page)
