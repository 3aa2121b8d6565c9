/*
 * Turns a per-Post key lambda into a key lookup by list index.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.Post

private class MeItemKey(
    private val key: (Post) -> Any,
    private val items: List<Post>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
