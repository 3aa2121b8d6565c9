package com.brirerex.app.ui.screen

/**
 * Passes url unchanged as a bare argument, unlike saveVoiceUrl's map body.
 */
internal suspend fun saveAvatarUrl(url: kotlin.String): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1AvatarData> = com.brirerex.app.data.network.ApiProvider.apiV1.saveAvatar(url)
