/*
 * Shows a leaderboard that loads up to 50 ranked users from ApiProvider.api.rank for a chosen
 * period and sort key. The period and orderBy state feed a LaunchedEffect that calls load(), and
 * load() writes rows, my, total, loading and error, which the body reads to pick a spinner, an
 * error with a retry button, or the list. RankRowCard draws each list entry, SegChip draws the two
 * toggle rows and LevelBadge draws level tags. Tapping an entry passes its id to onOpenUser.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.brirerex.app.data.model.MyRank
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// 排行：总榜/周榜/月榜，按活跃度或登录数排序。
@Composable
fun RankingScreen(onBack: () -> Unit, onOpenUser: (Int) -> Unit = {}) {
    // These are the raw strings sent as range and orderby; the chips below set them to
    // "all"/"week"/"month" and "activity"/"logins".
    var period by remember { mutableStateOf("all") }
    var orderBy by remember { mutableStateOf("activity") }
    var rows by remember { mutableStateOf<List<com.brirerex.app.data.model.RankRow>>(emptyList()) }
    var my by remember { mutableStateOf<MyRank?>(null) }
    var total by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Holds the request in flight so that the next load() can cancel it, leaving only the latest
    // request able to write the screen state.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Called from the effect and from the retry button.
    fun load() {
        loadJob?.cancel()
        // Set before launching so that the spinner appears and any old error clears at once,
        // including on retry.
        loading = true; error = null
        // A cancelled job throws CancellationException, which the catch below also takes; isActive
        // is false then, so a request replaced by a newer one writes neither error nor loading and
        // leaves both to the newer request.
        loadJob = scope.launch {
            try {
                val r = ApiProvider.api.rank(orderby = orderBy, range = period, limit = 50)
                // The list, my and total change together, and only on success with data; on
                // failure the previous rows stay in memory.
                if (r.success && r.data != null) { rows = r.data.list; my = r.data.my; total = r.data.total }
                else error = r.msg ?: "加载失败"
            } catch (e: Exception) { if (isActive) error = e.message ?: "网络错误" } finally { if (isActive) loading = false }
        }
    }

    // Runs on first composition and again whenever period or orderBy changes. load() launches on
    // the remembered scope rather than this effect's scope, and cancels a request already in
    // flight itself.
    LaunchedEffect(period, orderBy) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("学习排行", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = brandYellow) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cardSurface),
            )
        },
        containerColor = pageBg,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 周期切换
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
                // Each pair is the key stored in period and the label shown; weight(1f) gives the
                // three chips equal widths.
                listOf("all" to "总榜", "week" to "周榜", "month" to "月榜").forEach { (key, label) ->
                    SegChip(label = label, selected = period == key, modifier = Modifier.weight(1f), onClick = { period = key })
                    // Puts a gap between chips but not after the last one.
                    if (key != "month") Spacer(Modifier.width(8.dp))
                }
            }
            // 排序切换
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.Top) {
                // Same pattern for the sort key; the spacer is skipped after "logins", the last
                // entry.
                listOf("activity" to "活跃度", "logins" to "登录数").forEach { (key, label) ->
                    SegChip(label = label, selected = orderBy == key, modifier = Modifier.weight(1f), onClick = { orderBy = key })
                    if (key != "logins") Spacer(Modifier.width(8.dp))
                }
            }
            Spacer(Modifier.height(10.dp))

            // 我的排名
            my?.let { m ->
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(14.dp)).background(cardSurface)
                        .border(1.dp, brandYellow.copy(alpha = 0.5f), RoundedCornerShape(14.dp)).padding(14.dp),
                ) {
                    // Shown only when the response carried a non-null my; otherwise the card and
                    // its trailing spacer are left out.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("我的排名", color = textSub, fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        // A rank of 0 or less counts as not ranked: rank 7 shows "第 7 名", rank 0
                        // shows "未上榜".
                        val rankText = if (m.rank > 0) "第 ${m.rank} 名" else "未上榜"
                        Text(rankText, color = amber, fontSize = FS_SUB, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(12.dp))
                        Text("活跃 ${m.score}", color = textSub, fontSize = 12.sp)
                        if (m.level.isNotBlank()) { Spacer(Modifier.width(8.dp)); LevelBadge(m.level) }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // 列表
            when {
                // The spinner replaces the list only when no rows exist yet; a reload after a chip
                // change keeps showing the old rows until the new ones arrive.
                loading && rows.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = amber) }
                // Checked after loading, so once a request fails the error view hides the list
                // even if older rows are still held.
                error != null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error!!, color = dangerRed, fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        // Calls load() directly because period and orderBy are unchanged, so the
                        // effect would not run again.
                        OutlinedButton(onClick = { load() }, border = BorderStroke(1.dp, brandYellow)) { Text("重试", color = brandYellow) }
                    }
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    // Rows are keyed by id, so ids must be unique within the list, or LazyColumn
                    // throws.
                    items(rows, key = { it.id }) { row -> RankRowCard(row = row, onClick = { onOpenUser(row.id) }) }
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                            // total comes from the server separately from rows, so it can be
                            // larger than the count shown, which the request caps at 50.
                            Text("共 $total 名学员", color = textSub, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one leaderboard entry: rank circle, avatar, name with member and level tags, a progress
 * bar from pct, and a summary line.
 */
@Composable
internal fun RankRowCard(row: com.brirerex.app.data.model.RankRow, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Box(modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = SPACE_H, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 名次
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape)
                    .background(if (row.rank <= 3) brandYellow else surfaceMuted),
                contentAlignment = Alignment.Center,
            ) {
                // Ranks 3 and below get a yellow circle with dark text, and all others a muted
                // one, matching the background chosen above.
                Text(row.rank.toString(), color = if (row.rank <= 3) pageBg else textSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            // A blank avatar gets a plain circle of the same 42 dp size, so the text column lines
            // up across rows.
            if (row.avatar.isNotBlank()) {
                coil.compose.AsyncImage(
                    model = row.avatar, contentDescription = null,
                    modifier = Modifier.size(42.dp).clip(CircleShape).background(surfaceMuted),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(modifier = Modifier.size(42.dp).clip(CircleShape).background(surfaceMuted))
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(row.nickname, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (row.isMember) {
                        Spacer(Modifier.width(6.dp))
                        Text("会员", color = amber, fontSize = 10.sp, modifier = Modifier.border(0.5.dp, brandYellow, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp))
                    }
                    if (row.level.isNotBlank()) { Spacer(Modifier.width(6.dp)); LevelBadge(row.level) }
                }
                Spacer(Modifier.height(5.dp))
                // 百分比进度条
                Box(modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(surfaceMuted)) {
                    // pct is clamped to 2..100 and turned into a width fraction: pct 0 gives 0.02
                    // so a sliver stays visible, pct 150 gives 1.0, and pct 45 gives 0.45.
                    Box(modifier = Modifier.fillMaxWidth((row.pct.coerceIn(2, 100)) / 100f).height(4.dp).background(brandYellow))
                }
                Spacer(Modifier.height(5.dp))
                // Optional parts are appended only when present: score 120 with 0 logins and a
                // blank lastHuman gives "活跃 120", and with 5 logins it gives "活跃 120 · 登录 5 次".
                val sub = buildString {
                    append("活跃 ${row.score}")
                    if (row.logins > 0) append(" · 登录 ${row.logins} 次")
                    if (row.lastHuman.isNotBlank()) append(" · ${row.lastHuman}")
                }
                Text(sub, color = textSub, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Small yellow tag used by both the my-rank card and each entry; callers skip it when level is
 * blank.
 */
@Composable
private fun LevelBadge(level: String) {
    Text(level, color = textMain, fontSize = 10.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(brandYellow).padding(horizontal = 5.dp, vertical = 1.dp))
}

/**
 * One segment of a toggle row; the caller supplies the weight through modifier and does the state
 * change in onClick.
 */
@Composable
private fun SegChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both follow the rounded shape, and padding
    // comes after clickable, so the whole chip height responds to taps.
    Box(
        modifier = modifier.clip(RoundedCornerShape(10.dp))
            .background(if (selected) brandYellow else cardSurface)
            .clickable { onClick() }.padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected chips use dark bold text on yellow, and unselected ones use muted normal text
        // on the card color.
        Text(label, color = if (selected) pageBg else textSub, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}
