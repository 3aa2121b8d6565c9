/*
 * Loads invite data with the session token and writes the outcome into the shared data, error and
 * loading state.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.InviteData
import com.brirerex.app.data.network.ApiProvider

internal class InviteLoader(
    private val data: MutableState<InviteData?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun load() {
        try {
            // The first parameter of invite keeps its default value.
            val resp = ApiProvider.api.invite(token = Session.token)
            val d = resp.data
            // Data is stored only when success is set and data is non-null. Otherwise the server
            // message, or a fallback text, becomes the error.
            if (resp.success && d != null) {
                data.value = d
            } else {
                error.value = resp.msg ?: "加载失败"
            }
        } catch (e: Exception) {
            // Exceptions become an error message instead of propagating, and a null message uses a
            // network-error fallback.
            error.value = e.message ?: "网络错误"
        } finally {
            // loading is cleared on every path, including after a caught exception.
            loading.value = false
        }
    }
}
