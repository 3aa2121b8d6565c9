/*
 * Renders one tag string as a small bold amber label on a translucent yellow pill.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow

/**
 * The background is applied before the padding, so the tinted pill also covers the 10dp by 5dp
 * space around the text.
 */
@Composable
fun TagItem(t: String) = Text(
    text = t,
    color = amber,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    modifier = Modifier
        .background(brandYellow.copy(alpha = 0.14f), RoundedCornerShape(R_PILL))
        .padding(horizontal = 10.dp, vertical = 5.dp)
)
