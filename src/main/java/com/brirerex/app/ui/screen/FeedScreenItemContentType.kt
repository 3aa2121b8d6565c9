/*
 * Returns contentType applied to the item at index i.
 */
package com.brirerex.app.ui.screen

internal class FeedScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
