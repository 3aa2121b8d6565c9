/*
 * Holds one page of Post items with its tab, category and paging counters, mapped by Gson from
 * keys such as max_page and has_more.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1FeedData(
    val list: List<Post> = emptyList(),
    val tab: String = "rec",
    val category: String = "",
    val page: Int = 1,
    @SerializedName("max_page") val maxPage: Int = 1,
    val total: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
)
