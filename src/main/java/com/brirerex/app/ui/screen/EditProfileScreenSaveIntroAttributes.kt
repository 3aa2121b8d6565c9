/*
 * Saves the self-introduction text through the v1 saveAttributes call.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * intro.value is read once when the map is built, so later edits to the state are not sent.
 */
internal suspend fun saveIntroAttributes(intro: MutableState<String>): V1Resp<V1AttributesData> = ApiProvider.apiV1.saveAttributes(mapOf(
                        "self_intro" to intro.value,
                    ))
