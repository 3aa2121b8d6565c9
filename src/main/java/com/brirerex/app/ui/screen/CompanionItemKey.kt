/*
 * Turns a key function of index and message into one of index alone.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1CompanionMsg

private class CompanionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<V1CompanionMsg>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
