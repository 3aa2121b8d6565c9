/*
 * Maps an index to the content type of its item; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.brirerex.app.ui.screen

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
    ) {
    // 按索引取条目并求其 contentType
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
