/*
 * Sends a map that the caller builds to the same saveAttributes call as saveBasicAttributes.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * Nothing here limits which keys the map may hold.
 */
internal suspend fun saveCircleAttributes(body: Map<String, Any?>): V1Resp<V1AttributesData> = ApiProvider.apiV1.saveAttributes(body)
