/*
 * Fetches the match pair list with one suspending call through the shared v1 API client.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1PairList
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun fetchMatchPairs(): V1Resp<V1PairList> = ApiProvider.apiV1.matchPairs()
