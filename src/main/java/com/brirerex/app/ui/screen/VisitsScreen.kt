/*
 * Shows who viewed the user's profile. On first composition it loads the visits once, then shows a
 * spinner, an error text, an empty text or the list. Three remembered states drive this choice and
 * are checked in that order, so loading hides everything else until the request ends. Each row
 * shows the viewer's avatar, name, gender, age group and relative visit time. Tapping a row passes
 * the viewer's id to onOpenUser.
 */
package com.brirerex.app.ui.screen

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.model.V1Visit
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/** 谁看过我：访客列表，点一行进入访客主页。 */
@Composable
fun VisitsScreen(onBack: () -> Unit, onOpenUser: (Int) -> Unit = {}) {
    var visits by remember { mutableStateOf<List<V1Visit>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the request runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val r = V1Call.run { ApiProvider.apiV1.visits() }
        // On success, missing data or a missing list becomes an empty list, which shows the empty
        // text. On failure, a blank server message becomes a default load-failed text.
        if (r.ok) visits = r.data?.list ?: emptyList() else failed = r.msg.ifBlank { "加载失败" }
        // Cleared after either branch, so the when below leaves the spinner once the call returns.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textMain) }
            Text("谁看过我", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textMain)
        }
        when {
            // Order matters here: the empty text is reached only when loading has ended without a
            // failure.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = amber) }
            failed != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(failed.orEmpty(), color = textSub, fontSize = 13.sp) }
            visits.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("还没有访客", color = textSub, fontSize = 13.sp) }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(visits) { v ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenUser(v.viewerId) }.padding(horizontal = SPACE_H, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Coil loads the avatar URL; the stroke background fills the 44dp circle
                        // whenever no image is drawn.
                        AsyncImage(
                            model = v.avatar, contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(44.dp).clip(CircleShape).background(stroke),
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // A blank nickname falls back to a fixed default name.
                            Text(v.nickname.ifBlank { "斯慕圈用户" }, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // Blank parts are dropped before joining. One filled part shows alone
                            // with no separator, two show as "gender · age group", and none hides
                            // the line.
                            val sub = listOf(v.gender, v.ageGroup).filter { it.isNotBlank() }.joinToString(" · ")
                            if (sub.isNotBlank()) Text(sub, color = textSub, fontSize = 12.sp)
                        }
                        // visited_at 为秒级时间戳
                        if (v.visitedAt > 0) Text(
                            DateUtils.getRelativeTimeSpanString(v.visitedAt * 1000).toString(),
                            color = textSub, fontSize = 11.sp,
                        )
                    }
                    // Drawn under every row, the last one included.
                    ListDivider()
                }
            }
        }
    }
}
