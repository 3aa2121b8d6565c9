/*
 * Forwards a multipart part built by the caller to the v1 voice upload endpoint.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1UploadData
import com.brirerex.app.data.network.ApiProvider
import okhttp3.MultipartBody

/**
 * The part's field name and content type are set by whoever builds it.
 */
internal suspend fun uploadVoicePart(part: MultipartBody.Part): V1Resp<V1UploadData> = ApiProvider.apiV1.uploadVoice(part)
