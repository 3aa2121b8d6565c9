/*
 * Shows a search page where every edit of the query field starts a network search, then lists
 * matching posts and users. doSearch trims the query, cancels any earlier request and stores the
 * answer in results, while searching drives the "in progress" line. The list picks one of three
 * states from query, searching and results, in that order of checks. Matched users are drawn by
 * SearchUserRow. Tapping a post or user only reports its id through the callbacks.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.brirerex.app.data.Session
import com.brirerex.app.data.model.SearchData
import com.brirerex.app.data.model.UserRow
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds all state in remember, so query, results and the running job survive recomposition but not
 * leaving the screen.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit = {},
    onOpenPost: (Int) -> Unit = {},
    onOpenUser: (Int) -> Unit = {},
) {
    // Holds the raw text as typed; doSearch trims it, but the list's blank check and the "not
    // found" message use it untrimmed.
    val query = remember { mutableStateOf("") }
    // null = 尚未搜索；非 null = 已搜到结果（可能两空）
    val results = remember { mutableStateOf<SearchData?>(null) }
    // True from the start of a request until one that was not cancelled finishes, whether it
    // succeeded or failed.
    val searching = remember { mutableStateOf(false) }
    // Tied to this composition, so leaving the screen cancels a pending search and its isActive
    // checks then skip all state writes.
    val scope = rememberCoroutineScope()
    // Keeps only the latest job so the next doSearch can cancel it.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // Called on each non-blank edit and by the trailing button, so typing "abc" launches three
    // requests and only the last one may update the list.
    fun doSearch() {
        val q = query.value.trim()
        // A query made only of spaces counts as empty and shows nothing rather than sending a
        // blank search.
        if (q.isEmpty()) {
            results.value = null
            return
        }
        searching.value = true
        // Every call launches its own coroutine in the screen's scope and cancels the earlier one,
        // so an older query's answer cannot overwrite a newer one's.
        searchJob.value?.cancel()
        searchJob.value = scope.launch {
            try {
                val resp = ApiProvider.api.search(q = q, token = Session.token)
                // A response with success false still gives a non-null SearchData, so the list
                // shows its result state instead of staying in the never-searched state.
                results.value = if (resp.success) resp.data else SearchData()
            } catch (e: Exception) {
                // Cancelling throws into this coroutine and lands here, so without isActive a
                // replaced request would overwrite its newer result.
                if (isActive) results.value = SearchData()
            } finally {
                // Runs on success and failure alike, so the "searching" line never stays up after
                // a request ends; a cancelled request leaves it to the one that replaced it.
                if (isActive) searching.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("搜索") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Every keystroke goes through onValueChange, which either clears results or runs
            // doSearch; no other code sets query.
            TextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    if (it.isBlank()) results.value = null // 清空即收起结果
                    else doSearch()
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                placeholder = { Text("搜索帖子、用户") },
                trailingIcon = { TextButton(onClick = { doSearch() }) { Text("搜索", color = brandYellow) } },
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = textMain, unfocusedTextColor = textMain,
                    focusedContainerColor = cardSurface, unfocusedContainerColor = cardSurface,
                    cursorColor = brandYellow,
                    focusedIndicatorColor = brandYellow, unfocusedIndicatorColor = cardSurface,
                ),
            )

            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 三种互斥状态：未输入 / 加载中 / 结果（空结果合并到"未找到"）
                if (query.value.isBlank()) {
                    item { Text("输入关键词搜索帖子和用户", color = textSub, fontSize = 13.sp) }
                } else if (searching.value) {
                    item { Text("搜索中…", color = textSub, fontSize = 13.sp) }
                } else {
                    val data = results.value
                    // A null result and one with both lists empty both end in the same "not found"
                    // line quoting the typed text.
                    if (data == null || (data.posts.isEmpty() && data.users.isEmpty())) {
                        item { Text("未找到「${query.value}」相关内容", color = textSub, fontSize = 13.sp) }
                    } else {
                        if (data.posts.isNotEmpty()) {
                            item { Text("帖子", color = textMain, fontWeight = FontWeight.Bold) }
                            // Posts are keyed by id, so two posts with the same id would make the
                            // lazy list throw; users below have no key and are tracked by
                            // position.
                            items(data.posts, key = { it.id }) { p -> PostCard(p, onOpen = { onOpenPost(p.id) }) }
                        }
                        if (data.users.isNotEmpty()) {
                            item { Text("用户", color = textMain, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp)) }
                            // Each user row is followed by a divider with no indent.
                            items(data.users) { u -> SearchUserRow(u, onClick = { onOpenUser(u.id) }); ListDivider(indent = 0.dp) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable user line: a 44dp round avatar, then the nickname and an optional one-line
 * bio.
 */
@Composable
private fun SearchUserRow(row: UserRow, onClick: () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no avatar URL, shows the first character of the nickname on a brand-coloured
        // circle; an empty nickname leaves the circle blank.
        if (row.avatar.isBlank()) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(brandYellow),
                contentAlignment = Alignment.Center,
            ) {
                Text(row.nickname.take(1), color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            AsyncImage(
                model = row.avatar, contentDescription = null,
                modifier = Modifier.size(44.dp).clip(CircleShape), contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the avatar and spacer.
        Column(Modifier.weight(1f)) {
            Text(row.nickname, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The spacer sits inside this check so a user without a bio has no extra gap under the
            // name.
            if (row.bio.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(row.bio, color = textSub, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
