/*
 * Removes an album image through the v1 API's albumRemove call.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.AlbumImage
import com.brirerex.app.data.model.V1AlbumRemoveData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * Only img.id is sent; the image's other fields are ignored.
 */
internal suspend fun removeAlbumImage(img: AlbumImage): V1Resp<V1AlbumRemoveData> = ApiProvider.apiV1.albumRemove(img.id)
