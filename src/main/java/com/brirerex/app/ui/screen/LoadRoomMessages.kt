/*
 * Fetches one room's messages from the shared v1 API, passing since and a fixed 80 as the last
 * argument.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1RoomMessagesData
import com.brirerex.app.data.network.ApiProvider

internal suspend fun loadRoomMessages(roomId: Int, since: Int): V1Resp<V1RoomMessagesData> {
    return ApiProvider.apiV1.roomMessages(roomId, since, 80)
}
