/*
 * Wraps a per-item content-type function so it can be queried by list index.
 */
package com.brirerex.app.ui.screen

fun itemContentType(
    contentType: (item: Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { index: Int -> contentType(items[index]) }
