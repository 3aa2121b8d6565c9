package com.brirerex.app.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The palette the screens read: dark (the Huiyu colours) while darkMode is on, which TokenStore's
 * dark_mode setting sets at start (default on), else the light one.
 */
val darkMode = mutableStateOf(true)
val pageBg: Color get() = if (darkMode.value) HuiyuBackground else PageBg
val cardSurface: Color get() = if (darkMode.value) HuiyuCard else CardSurface
val surfaceMuted: Color get() = if (darkMode.value) HuiyuSurface else SurfaceMuted
val textMain: Color get() = if (darkMode.value) HuiyuText else TextMain
val textSub: Color get() = if (darkMode.value) HuiyuTextDim else TextSub
val textThird: Color get() = if (darkMode.value) HuiyuPlaceholder else TextSub
val stroke: Color get() = if (darkMode.value) HuiyuDivider else Stroke
val lightDivider: Color get() = if (darkMode.value) HuiyuDivider else LightDivider
val dangerRed: Color get() = if (darkMode.value) HuiyuDanger else DangerRed
val brandYellow = BrandYellow
val brandYellowDark = Amber
val amber = Amber
val amberSoft = AmberSoft
val brandSoft = BrandSoft
val memberGold = MemberGold
val memberSoft = MemberSoft
val gold = HuiyuGold
val huiyuWechat = HuiyuWechat
val linkBlue = Color(0xFF3B82F6)
val Accent = Amber
val Ink: Color get() = textMain
val SPACE_XL = 24.dp
