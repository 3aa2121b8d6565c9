/*
 * Delegates entirely to VipScreen; the selection callback defaults to a no-op.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.Composable

// 会员套餐：委托给 VipScreen
@Composable
fun VipPlansScreen(onBack: () -> Unit, onSelect: (String) -> Unit = {}) {
    VipScreen(onBack, onSelect)
}
