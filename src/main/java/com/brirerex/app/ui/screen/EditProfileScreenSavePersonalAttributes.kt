/*
 * Saves personal profile data through the v1 saveAttributes call.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Personal
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * personal.value is read once at call time, and its toMap result becomes the value of the
 * personal_profile key.
 */
internal suspend fun savePersonalAttributes(personal: MutableState<V1Personal>): V1Resp<V1AttributesData> = ApiProvider.apiV1.saveAttributes(mapOf(
                        "personal_profile" to personal.value.toMap(),
                    ))
