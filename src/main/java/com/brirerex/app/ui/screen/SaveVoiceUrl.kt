/*
 * Saves a voice signature URL through the v1 API and returns that call's typed response.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1VoiceData
import com.brirerex.app.data.network.ApiProvider

/**
 * The URL is sent as a one-entry map under the key "url", not as a bare string.
 */
internal suspend fun saveVoiceUrl(url: String): V1Resp<V1VoiceData> = ApiProvider.apiV1.saveVoiceSignature(mapOf("url" to url))
