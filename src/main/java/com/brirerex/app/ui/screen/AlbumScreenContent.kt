/*
 * Renders the album page body as a composable lambda that the caller invokes with its inner
 * padding. All state sits in MutableState holders owned by the caller: this class reads images,
 * loading, uploading and uploadTip, and passes showLocalPicker and the permission launcher on to
 * the picker helpers. With no images and nothing loading it shows an empty-state prompt with an
 * upload button; otherwise it shows a three-column photo grid.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import com.brirerex.app.ui.component.Img
import com.brirerex.app.ui.component.mediaUrl
import com.brirerex.app.ui.theme.surfaceMuted
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.AlbumImage
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/** 相册页内容：空状态或照片网格 */
internal class AlbumScreenContent(

    private val mediaPerms: Array<String>,

    private val context: Context,

    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,

    private val images: MutableState<List<AlbumImage>>,

    private val loading: MutableState<Boolean>,

    private val uploading: MutableState<Boolean>,

    private val showLocalPicker: MutableState<Boolean>,

    private val uploadTip: MutableState<String?>,

) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Both conditions are needed: an empty list while loading still falls through to the
            // grid, which then holds only the add tile, or only the status tile during an upload.
            if (images.value.isEmpty() && !loading.value) {
                // 空状态
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("相册还是空的", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("传几张照片，别人在「找圈友」和你的主页就能看到真实的你",
                        color = textSub, fontSize = 12.5.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(R_PILL))
                            .background(brandYellow)
                            .clickable(enabled = !uploading.value) {
                                pickPhotos(permLauncher, mediaPerms, context, showLocalPicker)
                            }
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                    ) {
                        // During an upload the label shows the caller's progress tip, falling back
                        // to a fixed uploading text when uploadTip is null.
                        Text(if (uploading.value) uploadTip.value ?: "上传中…" else "上传照片",
                            color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                LazyVerticalGrid(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    columns = GridCells.Fixed(3),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The status tile takes the first cell, so every photo shifts one cell along;
                    // for example, 4 images plus the status tile fill cells 0 to 4.
                    if (uploading.value) {
                        item { AlbumStatusItem() }
                    }
                    // The list is read once so the item count and the list given to AlbumGridItem
                    // come from the same snapshot; each cell calls a new AlbumGridItem with its
                    // index.
                    val imgList = images.value
                    items(count = imgList.size) { AlbumGridItem(imgList)(it) }
                    // The add tile comes after the photos only when no upload runs, so it never
                    // appears together with the status tile.
                    if (!uploading.value) {
                        item {
                            AlbumAddPhotoItem(mediaPerms, context, permLauncher, showLocalPicker)
                        }
                    }
                }
            }

        }
    }
}

/** 上传中的占位格 */
@Composable
private fun AlbumStatusItem() {
    Box(Modifier.aspectRatio(1f).background(surfaceMuted, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = brandYellow)
    }
}

/** 照片格：按下标取 images 中的一张 */
private class AlbumGridItem(private val images: List<AlbumImage>) {
    @Composable
    operator fun invoke(index: Int) {
        Img(mediaUrl(images[index].url), Modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp)), contentDescription = "相册照片")
    }
}

/** 「加号」格 */
@Composable
private fun AlbumAddPhotoItem(
    mediaPerms: Array<String>,
    context: Context,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    showLocalPicker: MutableState<Boolean>,
) {
    Box(
        Modifier.aspectRatio(1f).background(surfaceMuted, RoundedCornerShape(6.dp))
            .clickable { pickPhotos(permLauncher, mediaPerms, context, showLocalPicker) },
        contentAlignment = Alignment.Center,
    ) {
        Text("＋", color = textSub, fontSize = 28.sp)
    }
}

/** 有照片权限直接进自建网格，否则先申请 */
private fun pickPhotos(
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    mediaPerms: Array<String>,
    context: Context,
    showLocalPicker: MutableState<Boolean>,
) {
    if (mediaPerms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) showLocalPicker.value = true
    else permLauncher.launch(mediaPerms)
}
