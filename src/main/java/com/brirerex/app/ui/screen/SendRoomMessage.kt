/*
 * Posts text to a room through the shared v1 API and returns the raw response unchanged.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun sendRoomMessage(roomId: Int, text: String): V1Resp<Any> {
    return ApiProvider.apiV1.roomSend(roomId, text)
}
