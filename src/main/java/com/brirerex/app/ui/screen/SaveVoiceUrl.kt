package com.brirerex.app.ui.screen

/**
 * The URL is sent as a one-entry map under the key "url".
 */
internal suspend fun saveVoiceUrl(url: kotlin.String): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1VoiceData> = com.brirerex.app.data.network.ApiProvider.apiV1.saveVoiceSignature(mapOf("url" to url))
