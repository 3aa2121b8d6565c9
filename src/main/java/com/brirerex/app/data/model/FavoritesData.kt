/*
 * Favorites payload holding a list of Post items, empty by default.
 */
package com.brirerex.app.data.model

data class FavoritesData(
    val list: List<Post> = emptyList(),
)
