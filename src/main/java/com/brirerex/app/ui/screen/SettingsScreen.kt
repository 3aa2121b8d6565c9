/*
 * Builds the settings page: a top bar with a back button and title, then a lazy list of account,
 * general and logout items. The items share state held at screen level. dialog holds a title and
 * text pair that an item can set to open the info dialog, and clearMsg is handed to the general
 * item. SettingGroup draws one titled card of rows: a row with a switch drives the dark-mode
 * toggle, and any other row reports its name when tapped.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brirerex.app.ui.theme.FS_HEAD
import com.brirerex.app.ui.theme.FS_META
import com.brirerex.app.ui.theme.FS_TEXT
import com.brirerex.app.ui.theme.R_CARD
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.darkMode
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/** 设置页：账号、通用（深色模式、清除缓存）与退出登录；条目说明以对话框展示。 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no dialog is shown; a non-null pair becomes the title and body of the AlertDialog
    // below.
    val dialog = remember { mutableStateOf<Pair<String, String>?>(null) }
    val clearMsg = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().background(cardSurface), verticalAlignment = Alignment.CenterVertically) {
            SettingsBackButton(onBack)
            Text("设置", color = textMain, fontSize = FS_HEAD, fontWeight = FontWeight.Bold)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item { SettingsAccountItem(dialog) }
            // darkMode here is the theme's global state, so toggling it recolours every palette
            // getter that reads its value.
            item { SettingsGeneralItem(scope, context, clearMsg, darkMode, dialog) }
            // LogoutItem returns a function of the lazy item scope, which is run here with this
            // item's scope.
            item { LogoutItem(scope, context, onLoggedOut).invoke(this) }
        }
    }
    // Placed after the Column so it is drawn over the page; dismissing and the confirm button both
    // clear the state, which closes it.
    dialog.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { dialog.value = null },
            confirmButton = { TextButton(onClick = { dialog.value = null }) { Text("知道了", color = brandYellow) } },
            title = { Text(title, color = textMain, fontWeight = FontWeight.Bold) },
            text = { Text(text, color = textMain, fontSize = FS_TEXT) },
            containerColor = cardSurface,
        )
    }
}

/** 一组设置：组标题 + 圆角卡片里的条目；带开关的条目切换 darkMode，其余点击回传条目名。 */
@Composable
internal fun SettingGroup(
    title: String,
    items: List<SettingItem>,
    darkMode: Boolean = false,
    onToggleChange: (Boolean) -> Unit = {},
    onSettingClick: (String) -> Unit,
) {
    Text(title, color = textSub, fontSize = FS_META, modifier = Modifier.padding(start = SPACE_H, top = 16.dp, bottom = 8.dp))
    Column(Modifier.fillMaxWidth().padding(horizontal = SPACE_H).clip(RoundedCornerShape(R_CARD)).background(cardSurface)) {
        items.forEach { item ->
            Row(
                Modifier.fillMaxWidth().clickable(enabled = !item.showSwitch) { onSettingClick(item.name) }
                    .padding(horizontal = 14.dp, vertical = if (item.showSwitch) 4.dp else 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the name take the free width, which pushes the switch or the value
                // to the end.
                Text(item.name, color = textMain, fontSize = FS_TEXT, modifier = Modifier.weight(1f))
                // A row shows either the switch, bound to the darkMode argument, or its value
                // text; a null value leaves the end empty.
                if (item.showSwitch) Switch(checked = darkMode, onCheckedChange = onToggleChange)
                else item.value?.let { Text(it, color = textSub, fontSize = FS_META) }
            }
        }
    }
    Spacer(Modifier.height(4.dp))
}
