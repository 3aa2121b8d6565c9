package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * Suspends until apiV1.attributes() returns; the attributes come back wrapped in V1Resp.
 */
internal suspend fun loadAttributes(): V1Resp<V1AttributesData> = ApiProvider.apiV1.attributes()
