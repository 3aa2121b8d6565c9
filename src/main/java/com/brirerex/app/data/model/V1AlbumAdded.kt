package com.brirerex.app.data.model

/**
 * Describes one added album item by its numeric id and its url.
 */
data class V1AlbumAdded(val id: Int = 0, val url: String = "")
