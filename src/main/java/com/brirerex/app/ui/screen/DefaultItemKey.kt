package com.brirerex.app.ui.screen

/** Default used when no per-item value is provided: always returns null. */
object DefaultItemKey : Function1<Any, Any?> {
    /**
     * Every item maps to null, so none gets a distinct value.
     */
    override fun invoke(item: Any) = null
}
