/*
 * Saves an avatar URL by handing it to the v1 API's saveAvatar call and returning that call's
 * typed response.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AvatarData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun saveAvatarUrl(url: String): V1Resp<V1AvatarData> = ApiProvider.apiV1.saveAvatar(url)
