package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Reads certImages.value once at call time; an empty list is still sent.
 */
internal suspend fun submitCertImages(certImages: MutableState<List<String>>): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1VerifySubmitData> = com.brirerex.app.data.network.ApiProvider.apiV1.submitVerify(
    mapOf("type" to "realperson", "images" to certImages.value)
)
