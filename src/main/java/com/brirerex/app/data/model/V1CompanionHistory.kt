/*
 * Holds a companion chat history as a message list, empty by default.
 */
package com.brirerex.app.data.model

data class V1CompanionHistory(
    val list: List<V1CompanionMsg> = emptyList(),
)
