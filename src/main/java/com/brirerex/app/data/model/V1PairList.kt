/*
 * Wraps one page of V1PairItem results together with the total count and page bounds.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The maxPage JSON key stays camelCase, unlike the snake_case keys used in the other models.
 */
data class V1PairList(
    val list: List<V1PairItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("maxPage")
    val maxPage: Int = 1,
)
