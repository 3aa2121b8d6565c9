/*
 * Toggles following a user through the backend and stores the returned following flag locally.
 * Both variants clear their busy flag when the request finishes, but only the private one reports
 * failures through a snackbar.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.brirerex.app.data.network.ApiProvider

// 请求后端切换关注，成功后更新本地按钮状态
private suspend fun toggleFollow(aid: Int, snackbar: SnackbarHostState, followed: MutableState<Boolean>, busyFollow: MutableState<Boolean>) {
    try {
        val resp = ApiProvider.api.followToggle(userId = aid)
        val data = resp.data
        if (resp.success && data != null) followed.value = data.following else snackbar.showSnackbar(resp.msg ?: "操作失败")
    } catch (e: Exception) { snackbar.showSnackbar(e.message ?: "网络错误") }
    busyFollow.value = false
}

/** 切换关注状态。 */
internal suspend fun toggleFollow(
    userId: Int,
    followedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        val r = ApiProvider.api.followToggle(userId = userId)
        val d = r.data
        // Failures are silent here. The followed state keeps its old value when the request throws
        // or returns no data.
        if (r.success && d != null) followedState.value = d.following
    } catch (_: Exception) {
    }
    busyState.value = false
}
