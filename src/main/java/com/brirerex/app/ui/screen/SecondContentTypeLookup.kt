package com.brirerex.app.ui.screen

/** Used as parameter inside the [items block][androidx.compose.foundation.lazy.LazyListScope.items] implementation */
class SecondContentTypeLookup(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must be below items.size; the lambda may return null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
