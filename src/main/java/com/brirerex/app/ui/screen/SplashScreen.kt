/*
 * Draws a static full-screen splash that takes no parameters and holds no state. A centered column
 * stacks a ring logo, the brand title and a slogan, and a small signature is pinned separately to
 * the bottom edge. The logo is three layers in one 84dp box, drawn in declaration order.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 开屏：金色圆环 + 「斯」字，品牌名与 slogan
private val SplashBg = Color(0xFF0E0E12)
/**
 * Shared by the ring, the dot, the glyph and the title, so changing it recolors the whole logo
 * block.
 */
private val SplashGold = Color(0xFFD4AF37)
/**
 * Used only by the slogan.
 */
private val SplashSub = Color(0xFF9A9AA5)
/**
 * Used only by the bottom signature.
 */
private val SplashDim = Color(0xFF6E6E7A)

@Composable
fun SplashScreen() {
    // The signature aligns itself to BottomCenter inside this box, so it stays at the bottom
    // whatever height the centered column has.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SplashBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // LOGO：金色圆环 84dp，边框 4dp，顶部金色单点，中间「斯」字
            Box(modifier = Modifier.size(84.dp), contentAlignment = Alignment.Center) {
                // The border is drawn inside the 84dp bounds, so the ring covers 0 to 4dp from the
                // edge. The 12dp dot, moved up 2dp, spans -2dp to 10dp and so straddles the top of
                // the ring.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .border(4.dp, SplashGold, CircleShape),
                )
                // 金色点
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .align(Alignment.TopCenter)
                        .offset(y = (-2).dp)
                        .clip(CircleShape)
                        .background(SplashGold),
                )
                // Declared last, so it draws over the ring and is centered by the parent box's
                // contentAlignment.
                Text("斯", color = SplashGold, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            }

            // The gap after the logo is 30dp, three times the 10dp gap that keeps the slogan close
            // to the title.
            Spacer(Modifier.height(30.dp))
            // 中文品牌名 · 30sp
            Text(
                "斯慕圈",
                color = SplashGold,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 8.sp,
            )
            Spacer(Modifier.height(10.dp))
            // slogan 13sp
            Text("遇见同好，安心相处", color = SplashSub, fontSize = 13.sp, letterSpacing = 2.sp)
        }

        // 底部品牌署名：加宽字距
        Text(
            "斯慕圈 · SIMU CIRCLE",
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 52.dp),
            color = SplashDim,
            fontSize = 11.sp,
            letterSpacing = 4.sp,
        )
    }
}
