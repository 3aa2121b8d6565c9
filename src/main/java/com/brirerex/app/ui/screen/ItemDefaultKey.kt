package com.brirerex.app.ui.screen

/** Default per-item content type for item lists: none. */
@Suppress("NOTHING_TO_INLINE")
internal inline fun ItemDefaultKey(it: Any?): Nothing? = null
