/*
 * Turns a per-photo key function into one indexed by position in items.
 */
package com.brirerex.app.ui.screen

private class PhotoGridKeyMapper(
    private val key: (LocalPhoto) -> Any,
    private val items: List<LocalPhoto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
