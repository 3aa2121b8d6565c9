/*
 * Uploads a local avatar file as a multipart form part named "image" to the v1 image upload
 * endpoint.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.net.Uri
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1UploadData
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.HuiyuApi
import java.io.File

/**
 * The file bytes come from f, while the content type is taken from uri through mimeOf, so both
 * arguments must describe the same picture.
 */
internal suspend fun uploadAvatarFile(f: File, context: Context, uri: Uri): V1Resp<V1UploadData> = ApiProvider.apiV1.uploadImage(HuiyuApi.filePart("image", f, mimeOf(context, uri)))
