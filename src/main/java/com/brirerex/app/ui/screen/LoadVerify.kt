/*
 * Fetches verification data through the shared ApiProvider.apiV1 client.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1VerifyData
import com.brirerex.app.data.network.ApiProvider

/**
 * The V1Resp comes back unmodified.
 */
suspend fun loadVerify(): V1Resp<V1VerifyData> { return with(ApiProvider.apiV1) { verify() } }
