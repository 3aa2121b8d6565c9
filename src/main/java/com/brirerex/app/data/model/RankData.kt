/*
 * Ranking payload: rows, total count, optional MyRank, range defaulting to all.
 */
package com.brirerex.app.data.model

data class RankData(
    val list: List<RankRow> = emptyList(),
    val total: Int = 0,
    val my: MyRank? = null,
    val range: String = "all",
    val orderby: String = "activity",
)
