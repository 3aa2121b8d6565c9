package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1VerifyData
import com.brirerex.app.data.network.ApiProvider

/**
 * Suspends until apiV1.verify() returns; the verify data comes back wrapped in V1Resp.
 */
internal suspend fun loadVerify(): V1Resp<V1VerifyData> = ApiProvider.apiV1.verify()
