/*
 * Shows the paywall's give-up text from the given info as a small label in the secondary text
 * colour, and can only be called inside a Row.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brirerex.app.data.model.V1PaywallInfo
import com.brirerex.app.ui.theme.FS_META
import com.brirerex.app.ui.theme.textSub

@Composable
internal fun RowScope.PaywallGiveupText(info: V1PaywallInfo) {
    Text(info.giveupText, color = textSub, fontSize = FS_META)
}
