/*
 * Fetches attribute data through the shared ApiProvider.apiV1 client.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * The V1Resp wrapper is returned as is.
 */
suspend fun loadAttributes(): V1Resp<V1AttributesData> { return with(ApiProvider.apiV1) { attributes() } }
