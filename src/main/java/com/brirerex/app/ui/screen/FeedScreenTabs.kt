/*
 * Emits one Tab per TABS entry, comparing each entry's first value with the shared tab state to
 * mark the selected tab and writing that value back on click.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

internal class FeedScreenTabs(private val tab: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Selection is matched by value, not position: a click stores the entry's first element,
        // and the second element is the label, shown bold in textMain only while selected.
        TABS.forEach { t ->
            Tab(
                selected = tab.value == t.first,
                onClick = { tab.value = t.first },
                modifier = Modifier.height(42.dp),
                text = { Text(t.second, color = if (tab.value == t.first) textMain else textSub, fontSize = 14.sp, fontWeight = if (tab.value == t.first) FontWeight.Bold else FontWeight.Normal) },
                selectedContentColor = brandYellow, unselectedContentColor = textSub,
            )
        }
    }
}
