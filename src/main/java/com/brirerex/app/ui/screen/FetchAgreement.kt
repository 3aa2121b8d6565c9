/*
 * Suspends on the shared apiV1 client's agreement call and returns its V1Resp wrapper unchanged.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Agreement
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun fetchAgreement(): V1Resp<V1Agreement> = ApiProvider.apiV1.agreement()
