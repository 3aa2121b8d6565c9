/*
 * Turns an element-to-key lambda into an index lookup over items.
 */
package com.brirerex.app.ui.screen

private class LazyItemsKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
