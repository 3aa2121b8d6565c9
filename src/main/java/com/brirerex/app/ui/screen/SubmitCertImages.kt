/*
 * Submits the uploaded certificate image URLs to the v1 verify endpoint as a real-person
 * verification request.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1VerifySubmitData
import com.brirerex.app.data.network.ApiProvider

/**
 * The list is read from certImages.value once, when the call starts, so later changes to that
 * state are not sent; the type is always "realperson".
 */
internal suspend fun submitCertImages(certImages: MutableState<List<String>>): V1Resp<V1VerifySubmitData> = ApiProvider.apiV1.submitVerify(
    mapOf("type" to "realperson", "images" to certImages.value)
)
