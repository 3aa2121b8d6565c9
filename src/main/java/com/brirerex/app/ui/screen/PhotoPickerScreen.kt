/*
 * Loads the device's images from MediaStore on an IO thread, then shows them in a four-column grid
 * under a row of album filter chips, so the user can pick several and get back their content Uris.
 * queryLocalPhotos runs once from a LaunchedEffect. Its list drives both the chip list, ranked by
 * photo count, and the filtered list shown in the grid. The selection is a snapshot state list
 * passed to every grid cell along with maxCount and the tip state, so a cell can change the
 * selection and set a warning shown above the grid. System back and the back icon both call
 * onCancel, and the check icon hands a copy of the selection to onConfirm.
 */
package com.brirerex.app.ui.screen

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本机照片多选页：选完回吐多张本机 Uri。
 * 只读本机照片、不联网。
 */

private fun queryLocalPhotos(context: Context, limit: Int = 4000): List<LocalPhoto> {
    // Rows come newest first by DATE_ADDED, so when there are more images than limit, only the
    // newest limit photos are kept; a limit of zero or less gives an empty list.
    val out = ArrayList<LocalPhoto>()
    val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATE_ADDED,
    )
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // 读取出错时忽略异常，返回已读到的部分
    runCatching {
        // ContentResolver.query may return null, in which case use is skipped and the empty list
        // is returned.
        context.contentResolver.query(
            collection, projection, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val bucketCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val addedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            while (cursor.moveToNext() && out.size < limit) {
                val id = cursor.getLong(idCol)
                // A null or blank album name becomes "其他", so a real album with that name is
                // merged with unnamed ones into one chip.
                val bucket = cursor.getString(bucketCol)?.ifBlank { null } ?: "其他"
                val added = cursor.getLong(addedCol)
                // The content Uri is the external images collection with the row id appended, so
                // id 42 becomes that collection's Uri ending in /42.
                out.add(LocalPhoto(ContentUris.withAppendedId(collection, id), bucket, added))
            }
        }
    }
    // Because runCatching swallows failures, this can be a partial list when a row read threw
    // partway through.
    return out
}

@Composable
fun PhotoPickerScreen(
    maxCount: Int = 9,
    onCancel: () -> Unit,
    onConfirm: (List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    val photosState = remember { mutableStateOf<List<LocalPhoto>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    // "全部" is the no-filter value; it must match the literals used when building buckets and
    // shown.
    val bucketState = remember { mutableStateOf("全部") }
    // Shared with every grid cell, which adds or removes Uris; insertion order is kept and becomes
    // the order passed to onConfirm.
    val selected = remember { mutableStateListOf<Uri>() }
    val tipState = remember { mutableStateOf<String?>(null) }

    val photos by photosState
    val loading by loadingState

    // Keyed on Unit, so the query runs once while this screen stays composed; loading is cleared
    // only after the IO result is stored.
    LaunchedEffect(Unit) {
        photosState.value = withContext(Dispatchers.IO) { queryLocalPhotos(context) }
        loadingState.value = false
    }
    BackHandler { onCancel() }

    // Chips are "全部" plus at most 24 albums ordered by photo count; for example, 300 in 相机 and 120
    // in 截图 gives 全部, 相机, 截图. Albums past the 24th can only be reached through 全部.
    val buckets = remember(photos) {
        if (photos.isEmpty()) listOf("全部") else listOf("全部") + photos.groupingBy { it.bucket }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }.take(24)
    }
    // Recomputed only when the photo list or the chosen album changes.
    val shown = remember(photos, bucketState.value) {
        val b = bucketState.value
        if (b == "全部") photos else photos.filter { it.bucket == b }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // With nothing selected the title shows the total count; otherwise it
                            // shows the selected count, plus "/maxCount" unless maxCount is
                            // Int.MAX_VALUE, so 3 picked of 9 reads 已选 3/9.
                            loadingState.value -> "选取照片"
                            selected.isEmpty() -> "本机照片 (${photos.size})"
                            else -> "已选 ${selected.size}${if (maxCount == Int.MAX_VALUE) "" else "/$maxCount"}"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "取消", tint = textMain)
                    }
                },
                actions = {
                    IconButton(
                        onClick = { if (selected.isNotEmpty()) onConfirm(selected.toList()) },
                        enabled = selected.isNotEmpty(),
                    ) {
                        // The grey or amber tint mirrors the enabled flag, and onClick repeats the
                        // empty check.
                        Icon(
                            Icons.Default.Check, contentDescription = "完成",
                            tint = if (selected.isNotEmpty()) amber else textSub,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Loading shows a spinner; an empty result after loading is treated as missing photo
            // access, and the text points the user to the permission settings.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(26.dp), color = amber, strokeWidth = 2.dp)
                }
                photos.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("没有读到本机照片", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "请到「设置 → 应用 → 斯慕圈 → 权限」开启照片访问权限后重试",
                        color = textSub, fontSize = 12.5.sp, lineHeight = 18.sp,
                    )
                }
                else -> Column(Modifier.fillMaxSize()) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A chip is highlighted when it equals the current album, and tapping it
                        // sets that album as the filter.
                        items(buckets) { b ->
                            val on = bucketState.value == b
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(if (on) amber else cardSurface)
                                    .clickable { bucketState.value = b }
                                    .padding(horizontal = 13.dp, vertical = 7.dp),
                            ) {
                                // The icon prefix for 相机 and 截图 is display only; the filter still
                                // compares raw album names.
                                Text(
                                    when (b) { "相机" -> "📷 相机"; "截图" -> "🖼 截图"; else -> b },
                                    color = if (on) cardSurface else textMain,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    // Shown only after a grid cell sets a message; nothing on this screen clears
                    // it.
                    tipState.value?.let { Text(it, modifier = Modifier.padding(start = 14.dp, bottom = 6.dp), color = Color(0xFFD9480F), fontSize = 12.5.sp) }
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 3.dp, vertical = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // Keying by Uri string keeps each cell's identity when the album filter
                        // changes; each cell gets its index into shown plus the shared selection,
                        // limit and tip state.
                        items(shown.size, key = { shown[it].uri.toString() }) { i ->
                            PhotoGridItemContent(i, shown, selected, maxCount, tipState)
                        }
                    }
                }
            }
        }
    }
}
