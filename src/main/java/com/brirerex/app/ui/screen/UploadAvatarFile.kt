package com.brirerex.app.ui.screen

/**
 * The MIME type comes from uri through mimeOf, not from f.
 */
internal suspend fun uploadAvatarFile(f: java.io.File, context: android.content.Context, uri: android.net.Uri): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1UploadData> = com.brirerex.app.data.network.ApiProvider.apiV1.uploadImage(com.brirerex.app.data.network.HuiyuApi.filePart("image", f, mimeOf(context, uri)))
