package com.brirerex.app.ui.screen

/** Default per-item content type for item lists: none. */
@Suppress("NOTHING_TO_INLINE")
internal inline fun ItemDefaultContentType(item: Any?): Nothing? = null
