package com.brirerex.app.ui.screen

// items 的默认 contentType：对任何条目都返回 null
private object ItemsDefaultContentType {
    /**
     * Returning null puts every item in one shared content type.
     */
    operator fun invoke(item: Any?): Nothing? = null
}
