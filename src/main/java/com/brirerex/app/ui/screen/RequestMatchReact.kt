/*
 * Sends the given body map unchanged to the v1 match-react call and returns its wrapped response.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1MatchReact
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun requestMatchReact(body: Map<String, Any>): V1Resp<V1MatchReact> =
    ApiProvider.apiV1.matchReact(body)
