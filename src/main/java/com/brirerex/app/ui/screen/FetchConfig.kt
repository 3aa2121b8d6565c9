/*
 * Suspends to fetch the app configuration through the shared version-one API client.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Config
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun fetchConfig(): V1Resp<V1Config> = ApiProvider.apiV1.config()
