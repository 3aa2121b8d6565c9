package com.brirerex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.textSub

/** 底部 Tab：key → 标题、图标；消息 Tab 带未读角标。 */
val HUIYU_TABS = listOf(
    Triple("feed", "社区", Icons.Filled.Home),
    Triple("zhishi", "知势", Icons.Filled.Lightbulb),
    Triple("discover", "发现", Icons.Filled.Explore),
    Triple("messages", "消息", Icons.Filled.ChatBubble),
    Triple("me", "我的", Icons.Filled.Person),
)

@Composable
fun HuiyuBottomBar(selected: String, onSelect: (String) -> Unit, badge: Int) {
    NavigationBar(containerColor = cardSurface) {
        HUIYU_TABS.forEach { (key, label, icon) ->
            NavigationBarItem(
                selected = selected == key,
                onClick = { onSelect(key) },
                icon = {
                    BadgedBox(badge = { if (key == "messages" && badge > 0) Badge { Text("$badge") } }) {
                        Icon(icon, contentDescription = null)
                    }
                },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = amber, selectedTextColor = amber,
                    unselectedIconColor = textSub, unselectedTextColor = textSub,
                ),
            )
        }
    }
}
