/*
 * Returns the v1 API me response unchanged as profile data; it must be called from a coroutine.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1ProfileData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun loadMe(): V1Resp<V1ProfileData> = ApiProvider.apiV1.me()
