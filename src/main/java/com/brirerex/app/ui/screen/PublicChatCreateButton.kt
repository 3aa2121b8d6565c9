/*
 * Draws an amber plus icon button whose only effect is to set the shared showCreate flag to true.
 * The code that owns that state reads it and shows whatever it ties to the flag.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brirerex.app.R
import com.brirerex.app.ui.theme.amber

@Composable
internal fun RowScope.PublicChatCreateButton(showCreate: MutableState<Boolean>) {
    // This button only ever sets true. Setting the flag back to false is up to the code that owns
    // showCreate.
    IconButton(onClick = { showCreate.value = true }) {
        Icon(
            painter = painterResource(R.drawable.ic_add_24),
            contentDescription = "创建公共聊天室",
            tint = amber,
            modifier = Modifier.size(26.dp),
        )
    }
}
