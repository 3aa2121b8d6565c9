/*
 * Draws a back-arrow icon button tinted with the theme's Ink colour. It holds no state, so tapping
 * it simply calls onBack and the caller decides what going back does.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.brirerex.app.R
import com.brirerex.app.ui.theme.Ink

@Composable
internal fun PublicChatBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The 28 dp size sets the icon's size inside the button, and contentDescription is the
        // text accessibility services read out.
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back_24),
            contentDescription = "返回",
            tint = Ink,
            modifier = Modifier.size(28.dp),
        )
    }
}
