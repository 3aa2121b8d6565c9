/*
 * Holds a photo's Uri together with its bucket name and dateAdded value.
 */
package com.brirerex.app.ui.screen

import android.net.Uri

data class LocalPhoto(val uri: Uri, val bucket: String, val dateAdded: Long)
