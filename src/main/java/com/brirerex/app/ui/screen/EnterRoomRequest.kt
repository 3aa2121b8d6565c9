/*
 * Sends a join request for the given room's id through the v1 API.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1Room
import com.brirerex.app.data.network.ApiProvider

internal suspend fun enterRoomRequest(room: V1Room): V1Resp<Any> = ApiProvider.apiV1.roomJoin(room.id)
