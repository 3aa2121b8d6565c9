/*
 * Builds the general group of the settings list: three rows, one with a switch bound to darkMode,
 * plus handlers that write to the caller's clearMsg, darkMode and dialog states. Turning the
 * switch off saves false, then shows a notice and sets and saves true again, so the switch flips
 * back to dark. Clearing the cache empties Coil's disk cache on the IO dispatcher, then sets
 * clearMsg, which becomes the row's value label on the next composition.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.Coil
import com.brirerex.app.data.auth.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.SettingsGeneralItem(
    scope: CoroutineScope,
    context: Context,
    clearMsg: MutableState<String?>,
    darkMode: MutableState<Boolean>,
    dialog: MutableState<Pair<String, String>?>,
) {
    val items = listOf(
        SettingItem("通用"),
        SettingItem("深色模式", showSwitch = true),
        SettingItem("清除缓存", value = clearMsg.value ?: "点击清理")
    )

    SettingGroup(
        title = "通用",
        items = items,
        darkMode.value,
        onToggleChange = remember(scope, context) {
            { on: Boolean ->
                darkMode.value = on
                scope.launch { TokenStore.setDarkMode(context, on) }
                // Light mode is not available yet, so switch straight back to dark.
                if (!on) {
                    dialog.value = "深色模式" to
                        "当前版本为深色主题，浅色模式即将推出，已为你保持深色显示。"
                    darkMode.value = true
                    scope.launch { TokenStore.setDarkMode(context, true) }
                }
            }
        },
        onSettingClick = remember(scope, context) {
            { title: String ->
                when (title) {
                    "清除缓存" -> scope.launch {
                        withContext(Dispatchers.IO) {
                            // If the loader has no disk cache, nothing is cleared, but the message
                            // below is still set.
                            Coil.imageLoader(context).diskCache?.clear()
                        }
                        // Runs only after withContext returns, back on the scope's own dispatcher.
                        clearMsg.value = "已清除"
                    }
                    "通用" -> dialog.value = "通用" to "语言、字体大小等通用设置将在后续版本开放。"
                }
            }
        }
    )
}
