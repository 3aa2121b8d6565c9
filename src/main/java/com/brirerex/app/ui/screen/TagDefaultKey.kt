package com.brirerex.app.ui.screen

/** Default per-item content type for tag lists: none. */
@Suppress("NOTHING_TO_INLINE")
internal inline fun TagDefaultKey(it: Any?): Nothing? = null
