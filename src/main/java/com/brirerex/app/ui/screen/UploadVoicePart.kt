package com.brirerex.app.ui.screen

/**
 * Forwards the part unchanged; the caller sets its field name and content.
 */
internal suspend fun uploadVoicePart(part: okhttp3.MultipartBody.Part): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1UploadData> = com.brirerex.app.data.network.ApiProvider.apiV1.uploadVoice(part)
