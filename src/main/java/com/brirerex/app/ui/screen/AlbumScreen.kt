/*
 * Shows the signed-in user's own album as a three-column grid, and lets the user delete photos or
 * add new ones. The grid holds an optional upload placeholder, then the photos, then a plus tile.
 * The remembered holders items, refreshing, uploading and uploadProgress are shared by the local
 * functions and read by the grid. Both add controls call pickPhotos, which either opens the in-app
 * PhotoPickerScreen or falls back to the system picker after a denied permission. Both pickers
 * feed handleUpload. It compresses and uploads each image in turn, saves every successful URL with
 * one addToAlbum call, prepends the new items and then reloads from the server.
 */
package com.brirerex.app.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.AlbumImage
import com.brirerex.app.data.model.V1AlbumAddData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1UploadData
import com.brirerex.app.data.network.HuiyuApi
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.component.Img
import com.brirerex.app.ui.component.mediaUrl
import com.brirerex.app.ui.theme.Accent
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.util.ImageCompressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 我的相册：展示相册照片，多选压缩后上传。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumScreen(onBack: () -> Unit) {
    // Every update assigns a new list instead of mutating the old one, because assigning a new
    // value is what the state holder observes.
    val items = remember { mutableStateOf<List<AlbumImage>>(emptyList()) }
    val refreshing = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val uploadProgress = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Non-silent reloads toast their failures, while silent ones fail quietly. A failed request or
    // a null list leaves the grid unchanged. While refreshing is true, the upload placeholder is
    // hidden.
    suspend fun reload(silent: Boolean = true) {
        refreshing.value = true
        try {
            val resp = ApiProvider.api.album(scope = "own", token = Session.token)
            val list = resp.data?.list
            // If the grid already shows 5 photos and the server returns an empty list, the 5
            // photos stay on screen. A non-empty list always replaces what is shown.
            if (resp.success && list != null) {
                // 返回空列表而当前已有显示时，保留现有显示
                if (list.isNotEmpty() || items.value.isEmpty()) items.value = list
            } else if (!silent) {
                Toast.makeText(ctx, "相册刷新失败：${resp.msg ?: "服务端未返回原因"}", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            if (!silent) Toast.makeText(ctx, "相册刷新失败：${e.message ?: "网络异常"}", Toast.LENGTH_LONG).show()
        } finally { refreshing.value = false }
    }

    // The Unit key runs this once, on first composition, as a silent load.
    LaunchedEffect(Unit) { reload() }

    // 自建照片选择网格：选完或取消都回到相册
    var showPicker by remember { mutableStateOf(false) }

    // 上传流程：逐张压缩，压完仍超过 800KB 的直接拒绝并告诉用户；
    // 逐张上传，全部完成后一次 add 落库，新图插到列表前面。
    fun handleUpload(uris: List<Uri>) {
        // uploading is set before the coroutine starts, so a second call made while the batch is
        // running returns here. The same flag also disables both add controls.
        if (uploading.value) return
        uploading.value = true
        uploadProgress.value = "正在压缩 ${uris.size} 张…"
        scope.launch {
            val urls = mutableListOf<String>()
            var lastError: String? = null     // 用户能看到的具体失败原因
            // Images are handled strictly one after another. A failed image records its reason and
            // the loop moves on, and only the most recent reason is kept in lastError.
            uris.forEachIndexed { i, uri ->
                uploadProgress.value = "处理第 ${i + 1}/${uris.size} 张…"
                // Compression runs on the IO dispatcher so that file reads and encoding stay off
                // the main thread.
                val prepared = withContext(Dispatchers.IO) { ImageCompressor.prepare(ctx, uri) }
                if (prepared == null) {
                    lastError = "第 ${i + 1} 张超过 800KB 或无法读取，请换一张"
                    return@forEachIndexed
                }
                // The kilobyte figure uses integer division. For example, 921600 bytes is reported
                // as 900KB.
                if (prepared.bytes > ImageCompressor.MAX_BYTES) {
                    // 压完仍超限：不传、删本地缓存、这张记为失败
                    prepared.file.delete()
                    lastError = "第 ${i + 1} 张处理后仍有 ${prepared.bytes / 1024}KB，超过 800KB 上限"
                    return@forEachIndexed
                }
                uploadProgress.value = "上传第 ${i + 1}/${uris.size} 张…"
                val resp = V1Call.run { uploadPrepared(prepared) }
                // The compressed file is deleted after every upload attempt, whatever the response
                // was.
                prepared.file.delete()
                // 区分失败：code == -1 为本地网络异常、401 为登录失效、其他为服务端拒收
                when {
                    // An upload counts as a success only when it reports ok and also returns a
                    // non-blank URL. The !! relies on the data that this branch has just checked.
                    resp.ok && resp.data?.url?.isNotBlank() == true ->
                        urls.add(resp.data!!.url)
                    resp.code == -1 -> {
                        // 网络异常：这张记为失败但不阻断后续张
                        lastError = "第 ${i + 1} 张上传失败：网络连接异常（可能是图片偏大或网络不稳定，换 Wi-Fi 重试）"
                    }
                    // A 401 does not stop the loop, so the remaining images are still attempted
                    // and each may overwrite this message.
                    resp.code == 401 -> {
                        lastError = "登录已失效，请到「设置」退出后重新登录"
                    }
                    else -> {
                        val reason = resp.msg?.takeIf { it.isNotBlank() } ?: "服务端未返回原因"
                        lastError = "第 ${i + 1} 张上传失败（${resp.code}）：$reason"
                    }
                }
            }
            // Clearing the progress text makes the placeholder show its fallback saving text while
            // the add request runs.
            uploadProgress.value = null
            // If every image failed, the last failure reason is shown, and the flag is released
            // here because nothing else is left to save.
            if (urls.isEmpty()) {
                Toast.makeText(ctx, lastError ?: "上传失败，请重试", Toast.LENGTH_LONG).show()
                uploading.value = false
                return@launch
            }
            // All successful URLs go to the server in a single request, in upload order.
            val resp = V1Call.run { addToAlbum(urls) }
            if (resp.ok) {
                // 优先用服务端回的 added[] 构造新图；没有就用本地 urls 拼最小 item
                val addedServer = resp.data?.added ?: emptyList()
                val newImgs = if (addedServer.isNotEmpty()) {
                    // Items built from the server's added entries carry the server id, and the
                    // uploaded URL is used as both thumb and full image.
                    addedServer.map { AlbumImage(id = it.id, thumb = it.url, url = it.url) }
                } else {
                    // This fallback builds items from the URLs alone, without passing an id.
                    urls.map { AlbumImage(thumb = it, url = it) }
                }
                // 去掉列表里已有的（同 id 或同 url），再插到前面
                val existingIds = items.value.map { it.id }.toSet()
                val existingUrls = items.value.map { it.url }.toSet()
                val toPrepend = newImgs.filter { it.id !in existingIds && it.url !in existingUrls }
                items.value = toPrepend + items.value
                // Partial success appends the last failure. For example, with 3 picked and 1
                // failed, the toast reads as 2 added, followed by that failure.
                val tailErr = lastError?.let { "（其余失败：$it）" } ?: ""
                Toast.makeText(ctx, "已添加 ${urls.size} 张照片$tailErr", Toast.LENGTH_LONG).show()
                // This call runs before uploading is released, so the placeholder stays hidden
                // only while refreshing is true. The server's list then replaces the locally
                // prepended items.
                reload(silent = false)         // 以服务端列表为准，silent=false 失败可见
            } else {
                // When the add request fails, the uploaded URLs are not kept anywhere locally. The
                // flag is still released below.
                Toast.makeText(ctx, resp.msg.ifBlank { "保存失败" }, Toast.LENGTH_LONG).show()
            }
            uploading.value = false
        }
    }

    // Deletion is not gated by uploading. The item leaves the grid only after the server confirms.
    fun removeImage(image: AlbumImage) {
        scope.launch {
            val resp = V1Call.run { removeAlbumImage(image) }
            // The filter matches by id, so every item that shares this image's id is removed.
            if (resp.ok) items.value = items.value.filter { it.id != image.id }
            else Toast.makeText(ctx, resp.msg.ifBlank { "删除失败" }, Toast.LENGTH_SHORT).show()
        }
    }

    // 33+ 用 READ_MEDIA_IMAGES，更低版本用 READ_EXTERNAL_STORAGE。
    val mediaPerms = remember {
        // Android 13 (API 33) replaced broad storage reads with READ_MEDIA_IMAGES, so the
        // permission requested depends on the running SDK level.
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    // Every requested permission must be granted.
    fun hasPerm(): Boolean = mediaPerms.all {
        ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
    }
    // The limit of 9 matches the count passed to the in-app picker. An empty result, such as after
    // a cancel, does nothing.
    val launchSystemPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9),
        onResult = { uris -> if (uris.isNotEmpty()) handleUpload(uris) }
    )
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allGranted = result.isNotEmpty() && result.values.all { it }
        if (allGranted) {
            showPicker = true                          // 授权成功 → 进自建网格选照片
        } else if (!hasPerm()) {
            // 没有权限时退回系统相册选择
            Toast.makeText(ctx, "没有照片权限，先用系统相册选择", Toast.LENGTH_LONG).show()
            // The fallback limits the system picker to images only.
            launchSystemPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            showPicker = true                          // 已有权限 → 直接进网格
        }
    }

    // Both the top-bar button and the plus tile call this.
    fun pickPhotos() {
        if (hasPerm()) {
            showPicker = true                          // 直接进自建网格
        } else {
            permissionLauncher.launch(mediaPerms)
        }
    }

    // While the picker is open it replaces the whole screen, and the early return skips the
    // Scaffold. Both callbacks close the picker, and only the selection callback starts an upload.
    if (showPicker) {
        PhotoPickerScreen(9, { showPicker = false }, { uris -> showPicker = false; handleUpload(uris) })
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { 
                    val count = items.value.size
                    Text("我的相册 ($count)", fontWeight = FontWeight.Bold, fontSize = 17.sp) 
                },
                navigationIcon = { GlyphBackButton(onBack) },
                actions = {
                    // 添加按钮：上传中不可点
                    Text(
                        "添加",
                        color = Accent,
                        fontSize = 15.sp,
                        modifier = Modifier
                            .clickable(enabled = !uploading.value) { pickPhotos() }
                            .padding(horizontal = 14.dp, vertical = 12.dp)
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface),
            )
        },
        containerColor = pageBg,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The cells appear in a fixed order: the optional placeholder, then the photos, then
            // the plus tile.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // 上传中的占位格：列表顶部显示当前上传进度，不阻塞其他图显示
                if (uploading.value && !refreshing.value) {
                    item {
                        Box(
                            Modifier.fillMaxWidth().aspectRatio(1f)
                              .background(Color(0x40000000), RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    uploadProgress.value ?: "正在保存…",
                                    color = Color.White, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
                // No key is supplied, so the photo cells are identified by their position in the
                // list.
                items(items.value) { image ->
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(1f)
                            .background(Color(0xFFEEEEEE), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The cell loads the full image URL rather than thumb.
                        Img(
                            mediaUrl(image.url),
                            Modifier.fillMaxSize(),
                            contentDescription = "相册照片",
                        )
                        // 右上角删除：服务端删掉后从列表移除
                        Text(
                            "×", color = Color.White, fontSize = 16.sp,
                            modifier = Modifier.align(Alignment.TopEnd)
                                .background(Color(0x66000000), RoundedCornerShape(10.dp))
                                .clickable { removeImage(image) }
                                .padding(horizontal = 7.dp),
                        )
                    }
                }
                // 「加号」格：放列表最后一格，点它添加照片
                item {
                    // The plus tile is disabled during an upload, just like the top-bar button, so
                    // handleUpload cannot be started twice from here.
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(1f)
                            .border(1.5.dp, Color(0x66E0E0E0), RoundedCornerShape(10.dp))
                            .clickable(enabled = !uploading.value) { pickPhotos() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("＋", color = Color(0xFFBDBDBD), fontSize = 28.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/** 上传一张压缩好的图片 */
internal suspend fun uploadPrepared(p: ImageCompressor.Prepared): V1Resp<V1UploadData> =
    ApiProvider.apiV1.uploadImage(HuiyuApi.filePart("image", p.file, p.mime))

/** 把已上传的图片地址加入我的相册 */
internal suspend fun addToAlbum(urls: List<String>): V1Resp<V1AlbumAddData> =
    ApiProvider.apiV1.albumAdd(mapOf("urls" to urls))
