package com.brirerex.app.data.model

/**
 * Discover page payload; topics and recommend default to empty lists, not null.
 */
data class DiscoverData(
    val topics: List<com.brirerex.app.data.model.Topic> = emptyList(),
    val recommend: List<com.brirerex.app.data.model.UserRow> = emptyList(),
)
