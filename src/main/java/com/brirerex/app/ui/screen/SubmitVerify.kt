/*
 * Submits a verification of the given type through the shared v1 client.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1VerifySubmitData
import com.brirerex.app.data.network.ApiProvider

/**
 * The type is sent as the only entry of a map under the key "type".
 */
suspend fun submitVerify(type: String): V1Resp<V1VerifySubmitData> = ApiProvider.apiV1.submitVerify(mapOf("type" to type))
