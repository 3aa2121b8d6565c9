/*
 * Carries the album additions as a list, which is empty when the payload omits it.
 */
package com.brirerex.app.data.model

data class V1AlbumAddData(val added: List<V1AlbumAdded> = emptyList())
