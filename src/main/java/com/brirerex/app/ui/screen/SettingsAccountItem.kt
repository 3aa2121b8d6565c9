/*
 * Builds the account group of a settings list: three labelled rows are handed to SettingGroup, and
 * its click handler answers each row by writing a title and message pair into the caller's dialog
 * state. The when branches match on the exact row labels, so a label changed in one place but not
 * the other leaves that row doing nothing.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session

@Composable
internal fun LazyItemScope.SettingsAccountItem(
    dialog: MutableState<Pair<String, String>?>,
) {
    val items = listOf(
        SettingItem("账号与安全"),
        SettingItem("通知设置"),
        SettingItem("隐私设置")
    )

    SettingGroup(
        title = "账号",
        items = items,
        onSettingClick = { title ->
            when (title) {
                "账号与安全" -> {
                    // Falls back to a fixed name when there is no profile or no nickname, so the
                    // message always shows a name.
                    val nick = Session.profile?.nickname ?: "斯慕圈用户"
                    dialog.value = "账号与安全" to
                        "当前账号：$nick\n登录状态：已登录\n如需修改密码或绑定手机，请前往网页端操作。"
                }
                "通知设置" -> dialog.value = "通知设置" to
                    "新消息提醒已开启：收到私信时弹出横幅，状态栏常驻灰尻图标。\n如需关闭，请到 手机设置 → 应用管理 → 灰尻 → 通知 中关闭对应通道。"
                "隐私设置" -> dialog.value = "隐私设置" to
                    "谁可以看我的动态、黑名单管理等功能即将上线，当前默认仅关注的人可见私密内容。"
            }
        }
    )
}
