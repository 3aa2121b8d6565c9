/*
 * Saves the chosen role positions as the role_position attribute in one attribute request.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun saveRolePosition(pos: List<String>): V1Resp<V1AttributesData> {
    return ApiProvider.apiV1.saveAttributes(mapOf("role_position" to pos))
}
