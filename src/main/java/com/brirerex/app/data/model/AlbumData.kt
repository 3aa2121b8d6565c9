/*
 * Holds one album's image list, its owner uid, and a scope defaulting to "own".
 */
package com.brirerex.app.data.model

data class AlbumData(
    val list: List<AlbumImage> = emptyList(),
    val uid: Int = 0,
    val scope: String = "own"
)
