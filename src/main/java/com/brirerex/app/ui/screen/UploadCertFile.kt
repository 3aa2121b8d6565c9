package com.brirerex.app.ui.screen

/**
 * Same request as uploadAvatarFile: both send field "image" to uploadImage.
 */
internal suspend fun uploadCertFile(f: java.io.File, context: android.content.Context, uri: android.net.Uri): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1UploadData> = com.brirerex.app.data.network.ApiProvider.apiV1.uploadImage(com.brirerex.app.data.network.HuiyuApi.filePart("image", f, mimeOf(context, uri)))
