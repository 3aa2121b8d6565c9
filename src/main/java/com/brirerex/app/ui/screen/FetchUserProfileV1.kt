package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1ProfileData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/** 通过 V1 接口拉取个人资料。 */
internal suspend fun fetchUserProfileV1(userId: Int): V1Resp<V1ProfileData> = ApiProvider.apiV1.profile(userId)
