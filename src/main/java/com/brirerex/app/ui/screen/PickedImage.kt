package com.brirerex.app.ui.screen

import android.net.Uri

/** A picked image together with its key. */
private data class PickedImage(
    val uri: Uri,
    val key: Long
)
