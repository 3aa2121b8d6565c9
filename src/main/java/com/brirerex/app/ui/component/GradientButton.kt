package com.brirerex.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow

/** 渐变主按钮（登录页主按钮的样式）；loading 时显示转圈。 */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(amber, brandYellow)))
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color(0xFF1A1A1A), strokeWidth = 2.dp)
        else Text(text, color = Color(0xFF1A1A1A), fontSize = 15.5.sp, fontWeight = FontWeight.ExtraBold)
    }
}
