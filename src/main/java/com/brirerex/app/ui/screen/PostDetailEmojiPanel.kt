/*
 * Renders a scrollable emoji grid for the comment box. Tapping a cell appends that emoji to the
 * shared input state, so any text field reading the same state shows it at once.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 评论区表情面板：8 列、固定高度的表情网格
@Composable
private fun PostDetailEmojiPanel(input: MutableState<String>) {
    // Eight fixed columns inside a 208 dp tall box, so a long emoji list scrolls within the panel
    // instead of growing the layout.
    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = Modifier.fillMaxWidth().height(208.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        items(COMMENT_EMOJIS) { emoji -> PostDetailEmojiItem(emoji, input) }
    }
}

@Composable
private fun PostDetailEmojiItem(emoji: String, input: MutableState<String>) {
    // The emoji is appended to the end of the current text, whatever the cursor position.
    Text(emoji, modifier = Modifier.clickable { input.value += emoji }.padding(6.dp), color = Color.White, fontSize = 22.sp)
}
