package com.brirerex.app.ui.screen

/** Default content type used when none is provided: always null. */
object DefaultContentType : Function1<Any, Any?> {
    /**
     * Every item maps to null, so all share one content type.
     */
    override fun invoke(item: Any) = null
}
