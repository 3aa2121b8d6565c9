/*
 * Suspends on the v1 me call and returns the profile response as is.
 */
package com.brirerex.app

import com.brirerex.app.data.model.V1ProfileData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun probeProfile(): V1Resp<V1ProfileData> = ApiProvider.apiV1.me()
