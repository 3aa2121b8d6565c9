package com.brirerex.app.ui.screen

// Default content type: every item maps to null.
private object MeScreenNullKey : (Any?) -> Nothing? {
    /**
     * Null puts every item into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
