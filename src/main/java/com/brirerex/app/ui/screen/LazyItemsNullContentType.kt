/*
 * Content-type lambda that ignores its argument and always returns null.
 */
package com.brirerex.app.ui.screen

internal val LazyItemsNullContentType: (Any?) -> Any? = { null }
