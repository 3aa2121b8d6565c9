/*
 * Shared colours, corner radii, spacings and font sizes, kept as top-level constants for Compose
 * UI code to reference. There are two palettes: a dark set prefixed Huiyu, and a light set built
 * on a pale page background, white cards and brand yellow. The soft tints are copies of a base
 * colour at reduced alpha, so changing a base also changes its tint.
 */
package com.brirerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val HuiyuBackground = Color(0xFF0E0E12)
val HuiyuBar = Color(0xFF14141A)
val HuiyuCard = Color(0xFF1A1A20)
/**
 * Holds the same value as HuiyuCard but is a separate constant, so changing one does not change
 * the other.
 */
val HuiyuSurface = Color(0xFF1A1A20)
val HuiyuGold = Color(0xFFE0B84C)
val HuiyuText = Color(0xFFF5F5F7)
val HuiyuTextDim = Color(0xFF9A9AA6)
val HuiyuPlaceholder = Color(0xFF5C5C68)
val HuiyuWechat = Color(0xFF07C160)
val HuiyuDanger = Color(0xFFE23B3B)
/**
 * White at 8% alpha, which shows as a faint lighter line over the dark backgrounds.
 */
val HuiyuDivider = Color(0xFFFFFFFF).copy(alpha = 0.08f)

val PageBg = Color(0xFFF6F7F9)        // 页面底
val CardSurface = Color(0xFFFFFFFF)    // 卡片面（白）
val BrandYellow = Color(0xFFFFD60A)    // 品牌黄
val Amber = Color(0xFFF0A500)          // 琥珀金
val TextMain = Color(0xFF16181D)       // 主文字（深）
val TextSub = Color(0xFF6B7280)        // 次要文字（灰）
val Stroke = Color(0xFFE3E6EA)         // 细描边
val SurfaceMuted = Color(0xFFF2F3F5)   // 浅灰面
val Pink = Color(0xFFFF6FB5)           // 粉
val MemberGold = Color(0xFF6B5B3E)     // 黑金
val DangerRed = Color(0xFFFF3B30)

/**
 * Derived values must stay below their base, because top-level vals in a file are initialised in
 * textual order.
 */
val LightDivider = TextMain.copy(alpha = 0.06f)
val BrandSoft = BrandYellow.copy(alpha = 0.14f)     // 品牌浅底
val AmberSoft = Amber.copy(alpha = 0.12f)           // 金色软底
val MemberSoft = MemberGold.copy(alpha = 0.10f)
val R_CARD = 14.dp
val R_INPUT = 12.dp
val R_PILL = 18.dp
val R_PILL_LG = 22.dp  // 大号胶囊圆角
val SPACE_H = 16.dp    // 页面水平边距
val SPACE_GAP = 8.dp   // 标准间距
val ROW_V = 10.dp      // 行内上下间距

/**
 * In sp, so text follows the user's system font scale.
 */
val FS_HERO = 26.sp    // 页面主数字
val FS_TITLE = 20.sp   // 页面主标题
val FS_HEAD = 17.sp    // 区块标题
val FS_SUB = 15.sp
val FS_BODY = 14.sp    // 正标题/正文主
val FS_TEXT = 13.5.sp  // 正文
val FS_META = 12.5.sp  // 副标题
val FS_NOTE = 12.sp
val FS_SMALL = 11.sp
val FS_TINY = 10.5.sp
val FS_TAG = 9.5.sp     // 胶囊标签
val FS_BACK = 22.sp     // 返回箭头字号
