package com.brirerex.app.ui.screen

/** Used as parameter where one can provide a key for each [item][items] inside a lazy list */
class SecondItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Index must be below items.size; otherwise items[index] throws before key runs.
     */
    override fun invoke(index: Int) = key(items[index])
}
