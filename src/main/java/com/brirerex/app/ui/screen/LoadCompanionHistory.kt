/*
 * Fetches the companion history from the V1 API, passing the fixed argument 80 every time.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1CompanionHistory
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal suspend fun loadCompanionHistory(): V1Resp<V1CompanionHistory> {
    return ApiProvider.apiV1.companionHistory(80)
}
