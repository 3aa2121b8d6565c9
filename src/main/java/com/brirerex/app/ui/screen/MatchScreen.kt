package com.brirerex.app.ui.screen

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.data.model.V1PairItem
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 缘分 / 配对：
 *  - 缘分：推荐候选叠成一张卡，右滑（或「喜欢」）喜欢、左滑（或「跳过」）跳过；双方互相喜欢即配对，直接打开私信。
 *  - 配对：已配对的人，点一行进入私信。
 */
@Composable
fun MatchScreen(onBack: () -> Unit, onOpenChat: (Int) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("swipe") }
    var candidates by remember { mutableStateOf<List<V1DiscoverItem>>(emptyList()) }
    var pairs by remember { mutableStateOf<List<V1PairItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var reacting by remember { mutableStateOf(false) }
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }
    val dismissThreshold = with(LocalDensity.current) { 120.dp.toPx() }

    LaunchedEffect(tab) {
        loading = true
        if (tab == "swipe") {
            val r = V1Call.run { fetchRecommendCandidates() }
            if (r.ok) candidates = r.data?.list ?: emptyList()
            else Toast.makeText(context, r.msg.ifBlank { "加载失败" }, Toast.LENGTH_SHORT).show()
        } else {
            val r = V1Call.run { fetchMatchPairs() }
            if (r.ok) pairs = r.data?.list ?: emptyList()
            else Toast.makeText(context, r.msg.ifBlank { "加载失败" }, Toast.LENGTH_SHORT).show()
        }
        loading = false
    }

    /** 对顶部候选表态：成功后移出并复位卡片；配对成功打开私信。 */
    fun react(action: String) {
        val top = candidates.firstOrNull() ?: return
        if (reacting) return
        reacting = true
        scope.launch {
            val r = V1Call.run { requestMatchReact(mapOf("peer_id" to top.id, "action" to action)) }
            if (r.ok) {
                candidates = candidates.drop(1)
                if (r.data?.matched == true) {
                    Toast.makeText(context, "配对成功", Toast.LENGTH_SHORT).show()
                    onOpenChat(top.id)
                }
            } else {
                Toast.makeText(context, r.msg.ifBlank { "操作失败" }, Toast.LENGTH_SHORT).show()
            }
            offsetX.snapTo(0f); offsetY.snapTo(0f)
            reacting = false
        }
    }

    Column(Modifier.fillMaxSize().background(pageBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textMain) }
            Text("缘分", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textMain, modifier = Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = SPACE_H, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("swipe" to "缘分", "pairs" to "配对").forEach { (key, label) ->
                val on = tab == key
                Text(
                    label, color = if (on) textMain else textSub, fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (on) brandYellow else cardSurface)
                        .clickable { tab = key }.padding(vertical = 9.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = amber)
            }
            tab == "pairs" -> if (pairs.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("还没有配对", color = textSub, fontSize = 13.sp) }
            } else {
                val content = MatchPairItemContent(pairs, onOpenChat)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(pairs.size) { i -> content(this, i) }
                }
            }
            candidates.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂时没有可推荐的人，稍后再来看看", color = textSub, fontSize = 13.sp)
            }
            else -> Column(Modifier.fillMaxSize().padding(SPACE_H), horizontalAlignment = Alignment.CenterHorizontally) {
                val u = candidates.first()
                val peer = CallPeer(
                    nickname = u.nickname, avatar = u.avatar,
                    genderAgeRole = listOfNotNull(u.gender.ifBlank { null }, u.ageGroup.ifBlank { null }, u.roleTags.firstOrNull()).joinToString(" · "),
                    distance = u.distanceKm?.let { km -> if (km < 1.0) "1km 内" else "${km.toInt()}km" } ?: u.city,
                    peerId = u.id,
                )
                Box(
                    Modifier.weight(1f).fillMaxWidth()
                        .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
                        .pointerInput(peer.peerId) {
                            detectDragGestures(
                                onDragEnd = {
                                    scope.launch {
                                        settleSwipeCard(offsetX, dismissThreshold, { react("like") }, { react("pass") }, offsetY)
                                    }
                                },
                            ) { change, drag ->
                                change.consume()
                                scope.launch { dragSwipeCard(offsetX, drag, offsetY) }
                            }
                        },
                ) { SwipeCard(peer) }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    MatchButton("跳过", surfaceMuted) { react("pass") }
                    MatchButton("喜欢", brandYellow) { react("like") }
                }
            }
        }
    }
}

/** 滑动卡：大头像 + 昵称 + 性别·年龄段·角色 + 距离。 */
@Composable
private fun SwipeCard(peer: CallPeer) {
    Column(
        Modifier.fillMaxSize().clip(RoundedCornerShape(18.dp)).background(cardSurface).padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        AsyncImage(
            model = peer.avatar, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(160.dp).clip(CircleShape).background(stroke),
        )
        Spacer(Modifier.height(14.dp))
        Text(peer.nickname.ifBlank { "斯慕圈用户" }, color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (peer.genderAgeRole.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(peer.genderAgeRole, color = textSub, fontSize = 13.sp)
        }
        if (peer.distance.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(peer.distance, color = textSub, fontSize = 12.sp)
        }
    }
}

@Composable
private fun MatchButton(label: String, bg: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Box(
        Modifier.width(110.dp).clip(RoundedCornerShape(24.dp)).background(bg).clickable { onClick() }.padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/** 配对行：头像 + 昵称 + 城市 / 契合度 + 配对时间，点击进私信。 */
@Composable
internal fun PairRow(item: V1PairItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = SPACE_H, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.avatar, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp).clip(CircleShape).background(stroke),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.nickname.ifBlank { "斯慕圈用户" }, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            val sub = listOfNotNull(item.city.ifBlank { null }, item.matchScore?.let { "契合 $it%" }, if (item.fateBell) "🔔" else null).joinToString(" · ")
            if (sub.isNotBlank()) Text(sub, color = textSub, fontSize = 12.sp)
        }
        Text(item.matchedAt, color = textSub, fontSize = 11.sp)
    }
    ListDivider()
}
