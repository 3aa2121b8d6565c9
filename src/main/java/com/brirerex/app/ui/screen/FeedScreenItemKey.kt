/*
 * Returns the key computed for the item at index i.
 */
package com.brirerex.app.ui.screen

internal class FeedScreenItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
