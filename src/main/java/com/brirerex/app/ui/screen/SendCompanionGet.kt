/*
 * Passes text straight to the companionSendGet endpoint and returns its wrapped reply unchanged.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1CompanionReply
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun sendCompanionGet(t: String): V1Resp<V1CompanionReply> {
    return ApiProvider.apiV1.companionSendGet(t)
}
