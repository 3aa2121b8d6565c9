/*
 * Renders a knowledge feed screen: a top bar with write and search actions, three featured course
 * cards, a scrollable row of category chips, sort tabs, and a list of long-form posts. The
 * selection lives in two remembered states, category and sortTab. Cards and chips both write
 * category, and the tabs write sortTab. A LaunchedEffect keyed on both then calls load(), which
 * fetches page 1 of the feed and replaces posts. Categories start from a built-in list and are
 * swapped once, on first composition, for the server list if that call succeeds with entries.
 * Clicks go upward through callbacks, and opening a post passes only its id.
 */
package com.brirerex.app.ui.screen

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.model.V1ZhishiCategory
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.FS_BODY
import com.brirerex.app.ui.theme.FS_TITLE
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.TextMain
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 排序选项：key 与显示名。 */
private val ZHISHI_SORTS = listOf("rec" to "推荐", "new" to "最新", "hot" to "热门")

/** 分类默认值，接口返回分类后替换。 */
private val ZHISHI_FALLBACK_CATS = listOf(
    V1ZhishiCategory(key = "newbie", name = "新手必看", desc = "", color = "#E8C832"),
    V1ZhishiCategory(key = "self", name = "自我认知", desc = "", color = "#C9A176"),
    V1ZhishiCategory(key = "safety", name = "安全常识", desc = "", color = "#8CC66A"),
    V1ZhishiCategory(key = "story", name = "故事和人", desc = "", color = "#7AA7E8"),
    V1ZhishiCategory(key = "wiki", name = "圈子百科", desc = "", color = "#B78CE8")
)

/**
 * Tapping a card sets category to the card's key, so the chip with the same key in the row below
 * also highlights. The two colors become CourseCard's vertical gradient, with the first color at
 * the top.
 */
private val FEATURED_COURSES = listOf(
    Course("newbie", "新手必看", "先导篇", "从零了解圈内规则",
        listOf(Color(0xFFF9F0B0), Color(0xFFE8C832))),
    Course("self", "自我认知", "角色篇", "弄清 Dom 与 Sub",
        listOf(Color(0xFFEDDCC8), Color(0xFFC9A176))),
    Course("safety", "安全常识", "四方", "SSC 与风险边界",
        listOf(Color(0xFFD6ECC2), Color(0xFF8CC66A)))
)

/** 解析 #RRGGBB，失败时返回 fallback。 */
private fun parseCatColor(hex: String, fallback: Color): Color = try {
    // Only the first six characters after an optional '#' are read, as three hex pairs; for
    // "#E8C832" that gives r=232, g=200, b=50, and any trailing pair beyond six characters is
    // ignored.
    val s = hex.removePrefix("#")
    // A string shorter than six characters makes substring throw, and a non-hex pair makes toInt
    // throw; both reach the catch and return fallback.
    val r = s.substring(0,2).toInt(16); val g = s.substring(2,4).toInt(16); val b = s.substring(4,6).toInt(16)
    // The Int constructor leaves alpha fully opaque.
    Color(r, g, b)
} catch (e: Exception) { fallback }

/**
 * Loads the zhishi categories; onLoaded runs only for an ok response with a non-empty list, so
 * a failure keeps the caller's current categories.
 */
private suspend fun loadCategories(onLoaded: (List<V1ZhishiCategory>) -> Unit) {
    // runCatching turns a thrown network or parse error into null, so nothing escapes to the
    // launching coroutine. A response with ok false, null data or a null list is dropped the same
    // way.
    runCatching { ApiProvider.apiV1.zhishiCategories() }
        .getOrNull()
        ?.takeIf { it.ok }
        ?.data?.list
        ?.takeIf { it.isNotEmpty() }
        ?.let(onLoaded)
}

/**
 * All three callbacks default to no-ops, so the screen composes even when none is supplied.
 */
@Composable
fun ZhishiScreen(
    onOpenPost: (Int) -> Unit = {},
    onOpenSearch: () -> Unit = {},
    onWriteArticle: () -> Unit = {}
) {
    // An empty string means no category filter: it is passed to feed unchanged and makes the All
    // chip the selected one.
    var category by remember { mutableStateOf("") }
    // Holds one of the ZHISHI_SORTS keys and is sent to feed as its first argument.
    var sortTab by remember { mutableStateOf("rec") }
    // Replaced wholesale on each ok response with data; a failed or non-ok response keeps the
    // previous list on screen.
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    // Starts as the fallback list, so the chip row has entries before the server answers.
    var cats by remember { mutableStateOf(ZHISHI_FALLBACK_CATS) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Handle to the feed request in flight, kept in state so the next load() can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // 新请求取消仍在进行的旧请求；失败时提示并复位 loading
    fun load() {
        // A category or sort change that arrives while a request is still running cancels it; the
        // list ends with the result for the newest selection.
        loadJob?.cancel()
        loading = true
        loadJob = scope.launch {
            try {
                // Only page 1 is ever requested here, with the "long" type, so the list holds just
                // that first page.
                val r = ApiProvider.apiV1.feed(sortTab, 1, category, "long")
                // A null data leaves posts unchanged, just like a non-ok response.
                if (r.ok) r.data?.let { posts = it.list }
            } catch (e: Exception) {
                // Cancellation throws a CancellationException, which this catch also receives.
                // isActive is then false, so a request replaced by a newer load() shows no toast.
                if (isActive) Toast.makeText(ctx, "网络错误", Toast.LENGTH_SHORT).show()
            }
            // This runs after both the success path and the catch path, so the spinner cannot stay
            // up; a cancelled request leaves it to the one that replaced it.
            if (isActive) loading = false
        }
    }

    // 后台拉取分类
    LaunchedEffect(Unit) { scope.launch { loadCategories { cats = it } } }

    // 列表随 category / sortTab 变化重拉
    LaunchedEffect(category, sortTab) { load() }

    Scaffold(
        containerColor = pageBg,
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(pageBg)
                    .padding(start = SPACE_H, top = 14.dp, end = SPACE_H, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("知势", color = textMain, fontSize = FS_TITLE, fontWeight = FontWeight.Bold)
                // The weighted spacer pushes the two icons to the right edge of the bar.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.Edit,
                    contentDescription = "写文章",
                    tint = textMain,
                    modifier = Modifier.size(23.dp).clickable(onClick = onWriteArticle)
                )
                Spacer(Modifier.width(18.dp))
                Icon(Icons.Filled.Search, contentDescription = "搜索", tint = textMain,
                    modifier = Modifier.size(24.dp).clickable(onClick = onOpenSearch))
            }
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The cards split the width equally through weight(1f), with 10dp gaps between them.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = SPACE_H, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                FEATURED_COURSES.forEach { course ->
                    CourseCard(
                        course = course,
                        selected = category == course.key,
                        modifier = Modifier.weight(1f)
                    ) { category = course.key }
                }
            }

            Spacer(Modifier.height(10.dp))

            LazyRow(
                Modifier.fillMaxWidth().padding(horizontal = SPACE_H),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The All chip is a fixed first item outside the keyed items, and tapping it
                // always clears the filter.
                item { AllCategoryItem(category) { category = "" } }
                // Item keys are the category keys, which LazyRow needs to be unique within the
                // row.
                items(cats, key = { it.key }) { cat ->
                    CategoryItem(cat, category) {
                        // Tapping the selected chip again returns to All, and tapping another chip
                        // switches to it. Course cards only ever set their key and never clear it.
                        category = if (category == cat.key) "" else cat.key
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = SPACE_H),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping a tab changes sortTab, which restarts the load through the
                // LaunchedEffect. The active tab gets bold text and a yellow underline bar.
                ZHISHI_SORTS.forEach { (k, label) ->
                    val active = sortTab == k
                    Column(
                        Modifier.clickable { sortTab = k }.padding(end = 20.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(label, color = if (active) textMain else textSub, fontSize = FS_BODY,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                        Spacer(Modifier.height(6.dp))
                        if (active) {
                            Box(
                                Modifier.width(24.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(brandYellow)
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Looks up the label for the current category in cats. When category is empty, the
                // text reads 全部内容 instead. 推荐 appears only for a non-empty key that is not in
                // cats, such as a course key missing from the server list.
                val title = cats.firstOrNull { it.key == category }?.name ?: "推荐"
                Text(if (category.isEmpty()) "全部内容" else title, color = textSub, fontSize = 12.sp)
            }
            HorizontalDivider(
                Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = lightDivider
            )

            // Feed
            if (loading && posts.isEmpty()) {
                // The spinner shows only while posts is empty. A reload over an existing list
                // keeps the old rows visible until the new list replaces them.
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = brandYellow, strokeWidth = 2.dp)
                }
            } else if (posts.isEmpty()) {
                // Shown whenever nothing is loading and the list is empty, including after a
                // failed first request.
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    Text("该分类下还没有内容，稍后再来看看", color = textSub, fontSize = 13.sp)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = SPACE_H, vertical = 6.dp)) {
                    // Rows are keyed by post id, so ids must be unique within the list.
                    items(posts, key = { it.id }) { post ->
                        ZhishiRow(post) { onOpenPost(post.id) }
                    }
                }
            }
        }
    }
}

@Composable
private fun AllCategoryItem(selected: String, onClick: () -> Unit) {
    // All counts as selected exactly when category is the empty string, and its selected fill is
    // always brand yellow.
    CategoryChip("全部", selected.isEmpty(), brandYellow, onClick)
}

@Composable
private fun CategoryItem(cat: V1ZhishiCategory, selected: String, onClick: () -> Unit) {
    // A server color string that does not parse as #RRGGBB falls back to brand yellow.
    CategoryChip(cat.name, selected == cat.key, parseCatColor(cat.color, brandYellow), onClick)
}

@Composable
private fun CategoryChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    // Clip comes before background, which gives the fill rounded corners. Clickable comes before
    // padding, so the padded area is part of the tap target.
    Text(
        label,
        color = if (selected) TextMain else textSub,
        fontSize = 12.5.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(17.dp))
            .background(if (selected) color else surfaceMuted)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

@Composable
private fun CourseCard(
    course: Course,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // verticalGradient spreads the course colors evenly from the top of the card to its bottom.
    val gradient = Brush.verticalGradient(course.gradient)
    // SpaceBetween pins the badge row to the top and the title block to the bottom of the fixed
    // 112dp card.
    Column(
        modifier
            .height(112.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(gradient)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(TextMain.copy(alpha = 0.88f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(course.badge, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // The dot marks the card whose key equals the current category.
            if (selected) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(TextMain))
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                course.title,
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
            Spacer(Modifier.height(3.dp))
            Text(
                course.subtitle,
                color = TextMain.copy(alpha = 0.78f),
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * 知势帖子行：108×78 缩略图 + 右侧标题、作者与互动数。
 */
@Composable
private fun ZhishiRow(post: Post, onClick: () -> Unit) {
    // A blank title falls back to the content, with every whitespace run, newlines included,
    // collapsed to one space. For example, content "a\n\n b" becomes "a b". The maxLines = 2 below
    // then cuts longer text.
    val title = post.title.trim().ifBlank { post.content.replace(Regex("\\s+"), " ").trim() }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only the first image is shown, center-cropped. Without images, a placeholder of the same
        // size keeps the text column aligned across rows.
        if (post.images.isNotEmpty()) {
            AsyncImage(
                model = post.images.first(),
                contentDescription = null,
                modifier = Modifier.size(width = 108.dp, height = 78.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                Modifier.size(width = 108.dp, height = 78.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(surfaceMuted),
                contentAlignment = Alignment.Center
            ) {
                Text("文", color = textSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, color = textMain, fontSize = 15.5.sp, fontWeight = FontWeight.Bold,
                lineHeight = 21.sp, maxLines = 2)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // isNullOrBlank on the safe-call chain is false only when both author and avatar
                // are present and the avatar is non-blank, which is what lets the !! on the next
                // line succeed.
                if (!post.author?.avatar.isNullOrBlank()) {
                    AsyncImage(model = post.author!!.avatar, contentDescription = null,
                        modifier = Modifier.size(14.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                } else {
                    Box(
                        Modifier.size(14.dp).clip(CircleShape).background(stroke),
                        contentAlignment = Alignment.Center
                    ) {
                        // Without an avatar, the first character of the nickname is drawn. An
                        // empty nickname gives an empty string here, and 斯 shows only when author
                        // or nickname is null.
                        Text(post.author?.nickname?.take(1) ?: "斯", color = textSub, fontSize = 8.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.width(5.dp))
                // As with the initial, the fallback name applies only to a null author or
                // nickname; an empty nickname shows as empty text.
                Text(post.author?.nickname ?: "斯慕圈用户", color = textSub, fontSize = 10.5.sp, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                // The like and comment counts are printed as raw numbers, with no abbreviation for
                // large values.
                Text("${post.loves} 赞 · ${post.comments} 评", color = textSub, fontSize = 10.5.sp)
            }
        }
    }
}
