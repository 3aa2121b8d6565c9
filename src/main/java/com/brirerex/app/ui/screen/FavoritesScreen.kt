package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/** 我的收藏：收藏过的帖子，点开进入详情。 */
@Composable
fun FavoritesScreen(onBack: () -> Unit, onOpenPost: (Int) -> Unit = {}) {
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            val resp = ApiProvider.api.favorites(token = Session.token)
            if (resp.success) posts = resp.data?.list ?: emptyList() else error = resp.msg ?: "加载失败"
        } catch (e: Exception) { error = e.message ?: "网络错误" }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的收藏", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textMain) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface, titleContentColor = textMain),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        when {
            loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator(color = amber) }
            error != null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { Text(error ?: "", color = textSub) }
            posts.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { Text("还没有收藏", color = textSub) }
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                items(posts, key = { it.id }) { p -> PostCard(p, onOpen = { onOpenPost(p.id) }) }
            }
        }
    }
}
