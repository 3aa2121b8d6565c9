/*
 * Holds one page of feed posts for a tab, with paging, login and empty-state fields.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case JSON keys to the camelCase fields through SerializedName.
 */
data class FeedData(
    val list: List<Post> = emptyList(),
    val tab: String = "rec",
    val page: Int = 1,
    @SerializedName("max_page") val maxPage: Int = 1,
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("need_login") val needLogin: Boolean = false,
    val empty: String? = null,
)
