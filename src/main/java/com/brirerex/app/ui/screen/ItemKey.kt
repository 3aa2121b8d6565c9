/*
 * Turns an optional per-item key function into an index-based lookup, or null when absent.
 */
package com.brirerex.app.ui.screen

@Suppress("NOTHING_TO_INLINE")
internal inline fun ItemKey(
    noinline key: ((item: Any?) -> Any)?,
    items: List<Any?>
): ((Int) -> Any)? {
    return if (key != null) {
        { index: Int -> key(items[index]) }
    } else {
        null
    }
}
