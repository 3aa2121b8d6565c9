package com.brirerex.app.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.brirerex.app.util.absImageUrl

/** 网络图片（Coil），裁切铺满。 */
@Composable
fun Img(url: String, modifier: Modifier = Modifier, contentDescription: String? = null) {
    AsyncImage(model = url, contentDescription = contentDescription, modifier = modifier, contentScale = ContentScale.Crop)
}

/** 媒体地址归一化为可加载 URL。 */
fun mediaUrl(url: String): String = absImageUrl(url)
