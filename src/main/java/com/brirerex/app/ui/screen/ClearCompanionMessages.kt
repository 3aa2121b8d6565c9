/*
 * Clears the companion conversation on the server, then empties the local list.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1CompanionMsg
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

internal suspend fun clearCompanionMessages(msgs: MutableState<List<V1CompanionMsg>>) {
    val resp = V1Call.run { ApiProvider.apiV1.companionClear() }
    // If the response is not ok, the old messages stay on screen.
    if (resp.ok) msgs.value = emptyList()
}
