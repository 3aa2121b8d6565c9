/*
 * Requests a VIP order for a plan and reports the result through Compose states. Exactly one of
 * order or error is set, and loading always ends false.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.PayCreateData
import com.brirerex.app.data.network.ApiProvider

/** VIP 下单：成功写入订单，失败写入错误信息，结束后清除加载状态。 */
suspend fun requestPayOrder(
    plan: String,
    order: MutableState<PayCreateData?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val resp = ApiProvider.api.payCreate(plan = plan)
        val data = resp.data
        // Both the flag and a non-null payload are required; if the flag is set but data is null,
        // the fallback error text is used.
        if (resp.success && data != null) order.value = data
        else error.value = resp.msg ?: "下单失败"
    } catch (e: Exception) {
        error.value = e.message ?: "网络错误"
    } finally {
        loading.value = false
    }
}
