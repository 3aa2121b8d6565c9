/*
 * Discover page payload of topics and recommended user rows, both empty by default.
 */
package com.brirerex.app.data.model

data class DiscoverData(
    val topics: List<Topic> = emptyList(),
    val recommend: List<UserRow> = emptyList(),
)
