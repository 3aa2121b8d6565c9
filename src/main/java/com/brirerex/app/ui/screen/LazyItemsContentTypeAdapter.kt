/*
 * Turns an element-to-content-type lambda into an index lookup over items.
 */
package com.brirerex.app.ui.screen

private class LazyItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
