/*
 * Returns the shared v1 API config response unchanged; it must be called from a coroutine.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Config
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun loadConfig(): V1Resp<V1Config> = ApiProvider.apiV1.config()
