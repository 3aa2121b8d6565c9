/*
 * Turns a per-room content-type function into an index-based lookup over a fixed list.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Room

class PublicChatItemContentType(private val contentType: (V1Room) -> Any?, private val items: List<V1Room>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
