/*
 * Turns a per-room key function into an index-based lookup over the given list.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Room

class PublicChatItemKey(private val key: (V1Room) -> Any, private val items: List<V1Room>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
