/*
 * Maps an index to its item's key through the given key function.
 */
package com.brirerex.app.ui.screen

// 按索引取条目并求其 key
private class ItemsKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) {
    operator fun invoke(index: Int): Any = key(items[index])
}
