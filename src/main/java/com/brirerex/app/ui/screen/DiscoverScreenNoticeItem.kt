/*
 * Renders the current notice text as a full-width amber line at 90% opacity in the Discover list.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirerex.app.ui.theme.FS_TINY
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber

/** 通知横幅：显示当前的提示文本。 */
@Composable
internal fun LazyItemScope.DiscoverScreenNoticeItem(
    notice: MutableState<String?>
) {
    // notice.value is force-unwrapped, so this item must only be composed while the notice is
    // non-null. A null value throws NullPointerException.
    Text(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SPACE_H).padding(bottom = 6.dp),
        text = notice.value!!, color = amber.copy(alpha = 0.9f), fontSize = FS_TINY
    )
}
