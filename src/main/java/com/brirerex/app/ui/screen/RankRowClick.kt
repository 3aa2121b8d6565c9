/*
 * Binds one row to the open-user callback as a no-argument click handler.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.RankRow

// 行点击：以该行会员 id 打开会员页
internal class RankRowClick(private val onOpenUser: (Int) -> Unit, private val row: RankRow) : () -> Unit {
    override operator fun invoke() = onOpenUser(row.id)
}
