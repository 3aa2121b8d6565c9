package com.brirerex.app.ui.screen

// Default item key: no explicit key for any item
internal object FeedScreenItemKeyDefault : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
