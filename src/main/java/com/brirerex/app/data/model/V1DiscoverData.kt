/*
 * One page of discover results with paging counts, where page and maxPage default to 1 and filter
 * defaults to "recommend".
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1DiscoverData(
    val list: List<V1DiscoverItem> = emptyList(),
    val page: Int = 1,
    @SerializedName("maxPage") val maxPage: Int = 1,
    val total: Int = 0,
    val filter: String = "recommend",
    val empty: String? = null,
    val fallback: Boolean = false,
    val notice: String? = null,
)
