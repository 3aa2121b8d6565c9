package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.ApiProvider

/** 切换关注状态。 */
internal suspend fun toggleFollow(
    userId: Int,
    followedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        val r = ApiProvider.api.followToggle(userId = userId)
        val d = r.data
        // Takes the server's reported state instead of flipping locally.
        if (r.success && d != null) followedState.value = d.following
    } catch (_: Exception) {
    }
    // Reached even after a swallowed error.
    busyState.value = false
}
