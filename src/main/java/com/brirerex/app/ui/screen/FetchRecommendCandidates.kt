/*
 * Fetches discover data from the v1 API, always passing the "recommend" argument and 1.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1DiscoverData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun fetchRecommendCandidates(): V1Resp<V1DiscoverData> =
    ApiProvider.apiV1.discover("recommend", 1)
