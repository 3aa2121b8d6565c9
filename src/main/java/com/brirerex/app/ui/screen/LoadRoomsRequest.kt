/*
 * Fetches the room list from the v1 API, passing the fixed argument 60.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1RoomsData
import com.brirerex.app.data.network.ApiProvider

internal suspend fun loadRoomsRequest(): V1Resp<V1RoomsData> = ApiProvider.apiV1.rooms(60)
