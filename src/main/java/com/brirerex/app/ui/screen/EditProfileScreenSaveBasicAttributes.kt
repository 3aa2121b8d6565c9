/*
 * Sends a map that the caller builds to the v1 saveAttributes call.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * Keys and values go to the API exactly as given.
 */
internal suspend fun saveBasicAttributes(body: Map<String, Any?>): V1Resp<V1AttributesData> = ApiProvider.apiV1.saveAttributes(body)
