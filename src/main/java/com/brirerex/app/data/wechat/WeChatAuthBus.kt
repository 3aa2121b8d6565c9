/*
 * Holds the latest WeChat login result as a StateFlow; emit publishes a result and consume resets
 * it to null.
 */
package com.brirerex.app.data.wechat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object WeChatAuthBus {
    private val _result = MutableStateFlow<WeChatAuthResult?>(null)
    val result: StateFlow<WeChatAuthResult?> = _result

    fun emit(value: WeChatAuthResult) {
        _result.value = value
    }

    fun consume() {
        _result.value = null
    }
}
