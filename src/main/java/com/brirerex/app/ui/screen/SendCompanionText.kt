/*
 * Sends text to the companion as a one-entry map under the key "text" and returns the wrapped
 * reply.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1CompanionReply
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun sendCompanionText(t: String): V1Resp<V1CompanionReply> {
    return ApiProvider.apiV1.companionSend(mapOf("text" to t))
}
