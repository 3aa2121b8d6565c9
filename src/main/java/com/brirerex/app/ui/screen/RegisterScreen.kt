package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.brirerex.app.data.model.V1SaveRolesReq
import com.brirerex.app.data.model.V1UpdateRolesReq
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

private suspend fun saveRoles(
    rolePickedState: MutableState<Set<String>>,
    loadingState: MutableState<Boolean>,
    stepState: MutableIntState,
    errorState: MutableState<String>,
) {
    val rolePicked by rolePickedState
    var loading by loadingState
    var step by stepState
    var error by errorState
    // Sorted so the primary and fallback calls send the same list in a stable order.
    val roles = rolePicked.sorted()
    val resp = V1Call.runWithFallback(
        { ApiProvider.apiV1.saveRoles(V1SaveRolesReq(roles = roles)) },
        { ApiProvider.api.saveRoles(V1SaveRolesReq(roles = roles)) },
    )
    // Cleared before the ok check, so loading ends on both failure and success.
    loading = false
    if (!resp.ok) {
        error = resp.msg.ifBlank { "保存失败，请重试" }
        return
    }
    // 尝试同步偏好
    runCatching {
        // Only dom, sub and switch map to preferences; other roles are dropped. Any failure in
        // this sync is swallowed and never blocks step 3.
        val prefs = roles.mapNotNull { r ->
            when (r) {
                "dom" -> "dominant"
                "sub" -> "submissive"
                "switch" -> "switch"
                else -> null
            }
        }
        if (prefs.isNotEmpty()) {
            V1Call.run { ApiProvider.apiV1.updateRoles(V1UpdateRolesReq(preferences = prefs)) }
        }
    }
    step = 3
}
