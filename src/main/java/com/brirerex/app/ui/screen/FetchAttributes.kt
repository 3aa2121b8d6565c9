/*
 * Suspends on the shared apiV1 client's attributes call and returns its V1Resp wrapper unchanged.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun fetchAttributes(): V1Resp<V1AttributesData> = ApiProvider.apiV1.attributes()
