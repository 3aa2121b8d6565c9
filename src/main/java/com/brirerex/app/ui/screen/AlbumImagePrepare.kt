/*
 * Runs ImageCompressor.prepare with the "album" tag for one picked image; invoke must be called
 * from a coroutine.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.net.Uri
import com.brirerex.app.util.ImageCompressor

internal class AlbumImagePrepare(
    private val context: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke(): ImageCompressor.Prepared? =
        ImageCompressor.prepare(context, uri, "album")
}
