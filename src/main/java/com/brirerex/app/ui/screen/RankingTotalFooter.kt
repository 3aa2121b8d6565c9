/*
 * Draws the footer at the end of the ranking list: a centered line of small, subdued text with the
 * participant count, with 8 dp of space above and 20 dp below.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.textSub

// 列表末尾的参与总人数提示
internal class RankingTotalFooter(private val total: MutableIntState) {
    /**
     * Reading total.intValue during composition makes this footer recompose whenever the state
     * changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Spacer(Modifier.height(8.dp))
        // fillMaxWidth followed by wrapContentWidth centers the text inside the full row, so with
        // total at 12 the count 12 appears in the middle.
        Text("共 ${total.intValue} 位会员参与排名", modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally),
            color = textSub, fontSize = 11.sp)
        Spacer(Modifier.height(20.dp))
    }
}
