/*
 * Shows a single muted 13sp hint text with horizontal padding; its wording comes from the shared
 * emptyHint state, so it changes when that state is reassigned.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.textSub

// 空提示 item：emptyHint 文案为 null 时用「暂时没有可推荐的人，稍后再来看看」兜底。
internal class EmptyHintItem(
  private val emptyHint: MutableState<String?>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Reading the state here ties recomposition to emptyHint changes.
    val text = emptyHint.value ?: "暂时没有可推荐的人，稍后再来看看"
    Text(
      text,
      modifier = Modifier.padding(horizontal = SPACE_H),
      color = textSub,
      fontSize = 13.sp,
    )
  }
}
