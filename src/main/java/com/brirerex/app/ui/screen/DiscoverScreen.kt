/*
 * Renders a discovery feed and drives its paging, filtering and location flow. DiscoverScreen
 * keeps the list, paging, loading, error and server-text state in remembered MutableState holders
 * and passes those holders to the top-level functions loadDiscover, switchToSameCity and
 * notRecommend, which write results back so the LazyColumn recomposes. On first composition one
 * effect fetches the reference config, handles location permission, requests page 1 of the current
 * filter, then fetches the weekly activity leader for the banner. The permission launcher feeds
 * back into loading: on a grant it reports the position and reloads page 1 for whichever filter is
 * active then. DiscoverCard draws each item and owns its own follow toggle and menus.
 */
package com.brirerex.app.ui.screen

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.activity.compose.ManagedActivityResultLauncher
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brirerex.app.data.model.RankRow
import com.brirerex.app.data.model.V1Config
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.data.model.V1Ref
import com.brirerex.app.data.model.radarWord
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.huiyuWechat
import com.brirerex.app.ui.theme.memberGold
import com.brirerex.app.ui.theme.memberSoft
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.LocationHelper
import kotlinx.coroutines.launch

/**
 * Each pair is the filter key sent to fetchDiscover and the tab label, and the list order is the
 * tab order in FilterTabs. The keys "same-city" and "new" are also compared as literals in
 * DiscoverScreen, switchToSameCity and FunctionGrid, so renaming a key here means changing those
 * comparisons too.
 */
internal val DISCOVER_FILTERS = listOf("recommend" to "推荐", "same-city" to "同城", "new" to "新人")

/**
 * 发现页：返回栏 + 人气榜首横幅 + 功能区 + 筛选 Tab(推荐/同城/新人) + 推荐卡列表。
 * 同城筛选依赖定位权限：已授权先上报当前位置再拉列表，未授权则请求权限。
 */
@Composable
fun DiscoverScreen(
    onOpenUser: (Int) -> Unit = {},
    onBack: () -> Unit = {},
    onOpenChat: (Int) -> Unit = {},
    onOpenInvite: () -> Unit = {},
    onOpenMatch: () -> Unit = {},
) {
    // The context is captured for the toasts shown by the helper functions and for the
    // LocationHelper permission and report calls.
    val context = LocalContext.current
    // Coroutines from loadDiscover, notRecommend and the permission callback run in this
    // composition-bound scope, so they are cancelled if the screen leaves composition before a
    // response arrives.
    val scope = rememberCoroutineScope()

    // 状态以 MutableState 持有，列表片段与加载函数共用同一份
    val filterState = remember { mutableStateOf("recommend") }
    // These holders are kept as MutableState objects, not only as delegated vals, because the
    // top-level helpers receive the objects and assign .value; the delegated reads below see the
    // same values and trigger recomposition.
    val listState = remember { mutableStateOf(listOf<V1DiscoverItem>()) }
    // Page and max page both start at 1, so before the first response the list footer would show
    // the end marker rather than a load-more bar.
    val pageState = remember { mutableStateOf(1) }
    val maxPageState = remember { mutableStateOf(1) }
    // The two flags are separate on purpose: loading replaces the whole list with a spinner, while
    // loadingMore only swaps the load-more bar for a small spinner and leaves the items visible.
    val loadingState = remember { mutableStateOf(false) }
    val loadingMoreState = remember { mutableStateOf(false) }
    val failedState = remember { mutableStateOf(false) }
    val emptyHintState = remember { mutableStateOf<String?>(null) }   // 服务端 data.empty
    val noticeState = remember { mutableStateOf<String?>(null) }     // 服务端 data.notice
    // Filter is a var delegate so local handlers can assign it, and switchToSameCity writes the
    // same holder through filterState.
    var filter by filterState
    val list by listState
    val page by pageState
    val maxPage by maxPageState
    val loading by loadingState
    val loadingMore by loadingMoreState
    val failed by failedState
    val emptyHint by emptyHintState
    val notice by noticeState
    // Starts from V1Ref.FALLBACK and is replaced only if the config call returns a non-null
    // reference; every DiscoverCard uses it to turn role tags into labels.
    var ref by remember { mutableStateOf(V1Ref.FALLBACK) }
    // 本周人气榜首，用于顶部横幅
    var topUser by remember { mutableStateOf<RankRow?>(null) }

    /** 拉一页推荐：append=false 重置（加载态），append=true 追加（加载更多）。 */
    fun load(f: String, p: Int, append: Boolean) = loadDiscover(
        scope, loadingMoreState, loadingState, failedState, context, emptyHintState, noticeState,
        listState, pageState, maxPageState, f, p, append,
    )

    // The result map is keyed by permission name, and a grant of either fine or coarse counts as
    // enough; if both are denied the callback does nothing and the list already on screen stays.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val granted = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Granted is re-evaluated on each callback, so re-requesting from the same-city hint
        // reuses this path.
        if (granted) {
            // 授权后上报当前位置，再按当前筛选刷新列表
            scope.launch {
                // Reporting first in the same coroutine means the reload below only starts after
                // the report call returns, so a same-city query runs after the new coordinates
                // were sent.
                LocationHelper.report(context)
                // Filter is read when the callback fires, not when the launcher was created, so a
                // grant that follows switching to same-city reloads same-city.
                load(filter, 1, append = false)
            }
        }
    }

    /** 切到同城：已授权则先上报位置再拉；未授权则先拉一次并请求定位权限。 */
    fun switchToSameCity() = switchToSameCity(
        context, scope, locationLauncher, filterState, loadingMoreState, loadingState, failedState,
        emptyHintState, noticeState, listState, pageState, maxPageState,
    )

    /** 不感兴趣：成功后从当前列表移除该用户。 */
    fun notRecommend(id: Int) = notRecommend(scope, context, listState, id)

    // Keyed on Unit, this runs once when the screen enters composition and again only if it is
    // recomposed from scratch.
    LaunchedEffect(Unit) {
        // The config call runs before the permission and list steps, so the first discover request
        // waits for it; a failed or empty config leaves ref at FALLBACK.
        V1Call.run { fetchConfig() }.data?.reference?.let { ref = it }
        // 已授权则静默上报当前坐标；未授权且系统定位开启时请求权限
        if (LocationHelper.hasPermission(context)) {
            // Launched as a child coroutine so the position report does not delay the first page
            // load below.
            launch { LocationHelper.report(context) }
        } else if (LocationHelper.isLocationEnabled(context)) {
            // The prompt is shown on entry only when system location is on; with location off and
            // no permission, nothing is requested here and the user can still ask via the
            // same-city hint.
            locationLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ))
        }
        // loadDiscover launches its own coroutine and returns at once, so the rank request below
        // runs while the first page is still loading.
        load(filter, 1, append = false)

        // 拉本周活跃榜取首位（失败静默，不阻断推荐）
        try {
            // Only the first row is needed, so limit is 1; any exception or unsuccessful response
            // leaves topUser null, which simply omits the banner item.
            val resp = ApiProvider.api.rank(orderby = "activity", range = "week", limit = 1)
            // A successful response with an empty list also leaves topUser null.
            if (resp.success) topUser = resp.data?.list?.firstOrNull()
        } catch (e: Exception) {
        }
    }

    // The top bar handles the status bar inset itself, and the LazyColumn applies the scaffold's
    // inner padding so content starts below it.
    Scaffold(
        containerColor = pageBg,
        topBar = {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is delegated entirely to the caller; the screen keeps no back stack of its
                // own.
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回", tint = textMain) }
                Text("推荐", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textMain, modifier = Modifier.weight(1f))
            }
        },
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(top = 4.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // 人气榜首横幅（点击进资料页）
            topUser?.let { row -> item { TopUserCard(row, onOpenUser) } }

            // 功能区
            item {
                // Only the "new" card reports a filter pick; picking the filter already active is
                // ignored so a repeated tap does not reset the list.
                FunctionGrid(filter, onOpenInvite, onOpenMatch) { f ->
                    if (f != filter) {
                        filter = f
                        load(f, 1, append = false)
                    }
                }
            }

            // 筛选 Tab（推荐 / 同城 / 新人）
            item {
                // Same-city goes through switchToSameCity, which handles permission and returns
                // early when same-city is already active; other tabs reload page 1 only when they
                // differ from the current filter.
                FilterTabs(filter) { f ->
                    if (f == "same-city") {
                        switchToSameCity()
                    } else if (f != filter) {
                        filter = f
                        load(f, 1, append = false)
                    }
                }
            }

            // 同城定位引导
            if (filter == "same-city") item {
                // Shown whenever same-city is active, even with permission already granted, so the
                // tap either re-sends the position and reloads or opens the permission prompt.
                LocationHint {
                    if (LocationHelper.hasPermission(context)) {
                        scope.launch {
                            // Called with the same shared holders as loadDiscover, so whatever it
                            // loads lands in the list shown below.
                            reportLocationAndLoadSameCity(
                                context, scope, loadingMoreState, loadingState, failedState, emptyHintState,
                                noticeState, listState, pageState, maxPageState,
                            )
                        }
                    } else {
                        // The request result comes back through locationLauncher, whose callback
                        // reports and reloads.
                        locationLauncher.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ))
                    }
                }
            }

            // 同城横幅（服务端 notice）
            if (filter == "same-city" && !notice.isNullOrBlank()) item {
                // loadDiscover stores notice for every filter, but the banner is shown only in
                // same-city and only when the text is non-blank.
                NoticeBanner(notice)
            }

            when {
                // The branches are checked in order: a reset load hides even a non-empty list, a
                // failure hides the list, and the empty state shows only once loading and failure
                // are both false.
                loading -> item {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = amber)
                    }
                }
                // loadDiscover sets failed for append requests as well, so a failed load-more also
                // lands here, and this retry restarts from page 1.
                failed -> item {
                    // Retry reuses the current filter and resets the list rather than resuming
                    // from the last page.
                    FailedRetry { load(filter, 1, append = false) }
                }
                // An empty list after a successful load shows the server's empty text when there
                // is one.
                list.isEmpty() -> item {
                    DiscoverEmptyState(emptyHint)
                }
                else -> {
                    // Item ids serve as LazyColumn keys, so ids must be unique across appended
                    // pages; LazyColumn rejects duplicate keys.
                    items(list, key = { it.id }) { u ->
                        DiscoverCard(
                            u, ref,
                            onClick = { onOpenUser(u.id) },
                            onChat = { onOpenChat(u.id) },
                            onNotRecommend = { notRecommend(u.id) },
                        )
                    }
                    // 加载更多（page/max_page，append 追加）
                    if (page < maxPage) item {
                        // Requests the page after the last one received; for example, with page 2
                        // and maxPage 5 this asks for page 3, and once page reaches maxPage the
                        // end marker replaces the bar.
                        LoadMoreBar(loading = loadingMore) { load(filter, page + 1, append = true) }
                    } else item {
                        // The end marker also appears when the server omits max_page, since
                        // maxPage then falls back to 1.
                        Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                            Text("—— 没有更多了 ——", color = textSub, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** 拉一页推荐：append=false 重置（加载态），append=true 追加（加载更多）。状态由屏幕与列表片段共用。 */
internal fun loadDiscover(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    context: Context,
    emptyHint: MutableState<String?>,
    notice: MutableState<String?>,
    list: MutableState<List<V1DiscoverItem>>,
    page: MutableState<Int>,
    maxPage: MutableState<Int>,
    filter: String,
    nextPage: Int,
    append: Boolean,
) {
    // Exactly one of the two flags is raised, depending on the mode, which decides whether the
    // screen shows a full spinner or keeps the list with a bar spinner.
    if (append) loadingMore.value = true else loading.value = true
    // Clearing failed before the request lets a retry leave the failure view at once, since the
    // loading branch has priority anyway.
    failed.value = false
    scope.launch {
        // The request runs inside the launched coroutine, so this function returns before any
        // state changes except the flags above.
        val resp = V1Call.run { fetchDiscover(filter, nextPage) }
        if (resp.ok) {
            val data = resp.data
            // Both server texts are overwritten on every successful response, including appends,
            // so a page without them clears earlier values.
            emptyHint.value = data?.empty
            notice.value = data?.notice
            // A success with no data yields an empty list; in reset mode that empties the screen
            // and shows the empty state.
            val items = data?.list ?: emptyList()
            // Append concatenates onto whatever is in the list when the response arrives: 20 items
            // plus a page of 20 gives 40, while reset mode replaces them.
            list.value = if (append) list.value + items else items
            // If the server omits the page number, the requested page is assumed, so the next
            // load-more asks for nextPage + 1.
            page.value = data?.page ?: nextPage
            // A missing max_page falls back to 1, which stops further load-more requests.
            maxPage.value = data?.maxPage ?: 1
        } else {
            // On failure the existing list is kept in state, but the failed flag makes the screen
            // show the retry view instead of it.
            failed.value = true
            // The server message is preferred, and a blank message falls back to the default text.
            Toast.makeText(context, resp.msg.ifBlank { "推荐加载失败" }, Toast.LENGTH_SHORT).show()
        }
        // Both flags are cleared after either outcome, whichever one was raised, so neither
        // spinner is left running.
        loading.value = false
        loadingMore.value = false
    }
}

/** 切到同城：已授权则先上报位置再拉；未授权则先拉一次并请求定位权限。 */
internal fun switchToSameCity(
    context: Context,
    scope: CoroutineScope,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    filter: MutableState<String>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    emptyHint: MutableState<String?>,
    notice: MutableState<String?>,
    list: MutableState<List<V1DiscoverItem>>,
    page: MutableState<Int>,
    maxPage: MutableState<Int>,
) {
    // Returning early when same-city is already active makes repeated taps on the tab a no-op
    // rather than a reload.
    if (filter.value == "same-city") return
    // The filter is switched before any request so the tab highlight, location hint and notice
    // rules apply at once.
    filter.value = "same-city"
    // With permission, the position is sent before same-city is queried, inside a coroutine
    // because that call is launched here.
    if (LocationHelper.hasPermission(context)) {
        scope.launch {
            reportLocationAndLoadSameCity(context, scope, loadingMore, loading, failed, emptyHint, notice, list, page, maxPage)
        }
    } else {
        // Without permission, same-city is still loaded at once so the tab is not left empty while
        // the prompt is open.
        loadDiscover(scope, loadingMore, loading, failed, context, emptyHint, notice, list, page, maxPage, "same-city", 1, false)
        // If the user grants, the launcher callback reports the position and reloads, and because
        // filter is now same-city that reload is for same-city.
        permLauncher.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
    }
}

/** 不感兴趣：成功后从当前列表移除该用户。 */
internal fun notRecommend(scope: CoroutineScope, context: Context, list: MutableState<List<V1DiscoverItem>>, id: Int) {
    // Runs in the screen scope so the request outlives the card's menu, which is already closed
    // when this is called.
    scope.launch {
        val r = V1Call.run { fetchNotRecommend(id) }
        if (r.ok) {
            // Items are removed only after the server accepts, and filterNot drops every entry
            // with that id; page and maxPage are left unchanged, so the next load-more still asks
            // for the following page.
            list.value = list.value.filterNot { it.id == id }
            Toast.makeText(context, "已减少此类推荐", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, r.msg.ifBlank { "操作失败" }, Toast.LENGTH_SHORT).show()
        }
    }
}

/** 列表空态：优先展示服务端 data.empty 文案。 */
@Composable
private fun DiscoverEmptyState(emptyHint: String?) {
    // A null or blank server hint falls back to the default empty text.
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        Text(
            emptyHint?.takeIf { it.isNotBlank() } ?: "暂无推荐",
            color = textSub, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}

/** 加载失败：点击重试。 */
@Composable
private fun FailedRetry(onRetry: () -> Unit) {
    // Clickable comes before padding, so the whole padded area, not just the text, triggers the
    // retry.
    Box(
        Modifier.fillMaxWidth().clickable { onRetry() }.padding(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("加载失败，点击重试", color = textSub, fontSize = 13.sp)
    }
}

/** 人气榜首横幅：展示本周活跃榜首位，点击进该用户资料页。 */
@Composable
private fun TopUserCard(top: RankRow, onOpenUser: (Int) -> Unit) {
    // The modifier order matters: the outer padding is a margin outside the click area, and clip
    // is applied before background, border and clickable so the ripple stays inside the rounded
    // corners.
    Row(
        Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(cardSurface)
            .border(1.dp, amber.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .clickable { onOpenUser(top.id) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The surface draws a thin ring around the cropped circular avatar.
        Surface(color = cardSurface, shape = CircleShape, border = BorderStroke(1.dp, stroke)) {
            AsyncImage(
                model = top.avatar, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(48.dp).clip(CircleShape),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge text is a fixed label; the card shows no rank number.
                Text("重点人物", color = amber, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(brandYellow).padding(horizontal = 7.dp, vertical = 2.dp))
                Spacer(Modifier.width(6.dp))
                // A blank nickname falls back to a placeholder so the row never collapses.
                Text(top.nickname.ifBlank { "未设置昵称" }, color = textMain, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1)
                // The VIP badge appears only for members.
                if (top.isMember) {
                    Spacer(Modifier.width(6.dp))
                    Text("VIP", color = memberGold, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(memberSoft).padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
            Spacer(Modifier.height(3.dp))
            Text("本周人气榜首", color = textSub, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** 同城横幅（服务端 notice 文案）。 */
@Composable
private fun NoticeBanner(notice: String?) {
    // orEmpty only guards the type; the caller shows this banner only for non-blank text.
    Text(
        notice.orEmpty(), color = amber, fontSize = 12.sp,
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .fillMaxWidth()
            .background(brandYellow.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .border(1.dp, amber.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** 同城定位引导：点「去开启」请求权限或重新上报位置。 */
@Composable
private fun LocationHint(onEnable: () -> Unit) {
    // The row is not clickable; only the trailing action text below reacts to taps.
    Row(
        Modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .fillMaxWidth()
            .background(surfaceMuted, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("开启定位后可查看附近的人", color = textSub, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // Tapping calls onEnable, which in DiscoverScreen decides between re-reporting and
        // requesting permission.
        Text("去开启", color = amber, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onEnable() })
    }
}

/** 功能区：新人入口 + 缘分配对 + 邀请朋友。 */
@Composable
private fun FunctionGrid(active: String, onOpenInvite: () -> Unit, onOpenMatch: () -> Unit, onPick: (String) -> Unit) {
    // Only the first card acts as a filter and can be highlighted; the other two navigate and are
    // always drawn inactive.
    Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp).fillMaxWidth()) {
        // Highlighted when the active filter is "new", matching the key in DISCOVER_FILTERS.
        FunctionCard("新人", Icons.Filled.Person, active == "new") { onPick("new") }
        FunctionCard("缘分", Icons.Filled.Favorite, false, onOpenMatch)
        FunctionCard("邀请朋友", Icons.Filled.Share, false, onOpenInvite)
    }
}

/** 功能区单格：图标 + 文案，选中态高亮。 */
@Composable
internal fun RowScope.FunctionCard(label: String, icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    // The RowScope receiver provides weight, so the three cards in FunctionGrid each take a third
    // of the row.
    Column(
        Modifier.weight(1f).clickable { onClick() }.padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Icon and label both change color with the active state so the selection reads at a
        // glance.
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = if (active) amber else textSub)
        Spacer(Modifier.height(6.dp))
        Text(
            label, color = if (active) textMain else textSub, fontSize = 13.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * Builds one equal-width tab per DISCOVER_FILTERS entry and fills the active one with amber and
 * white text; it reports every tap, including on the active tab, and leaves it to the caller to
 * ignore repeats.
 */
@Composable
private fun FilterTabs(active: String, onChange: (String) -> Unit) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The key is compared with the active filter and passed to onChange, and the label is only
        // displayed.
        DISCOVER_FILTERS.forEach { (key, label) ->
            val on = active == key
            Text(
                label, color = if (on) Color.White else textSub,
                fontSize = 13.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier
                    .weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) amber else cardSurface)
                    .border(1.dp, if (on) amber else stroke, RoundedCornerShape(10.dp))
                    .clickable { onChange(key) }.padding(vertical = 9.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 加载更多。 */
@Composable
private fun LoadMoreBar(loading: Boolean, onMore: () -> Unit) {
    // The click is disabled while a page is loading, which prevents requesting the same next page
    // twice from repeated taps.
    Box(Modifier.fillMaxWidth().clickable(enabled = !loading) { onMore() }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        if (loading) CircularProgressIndicator(color = amber, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        else Text("—— 加载更多 ——", color = textSub, fontSize = 12.sp)
    }
}

/**
 * 推荐卡：头像（在线点，点击弹关注/私信菜单）+ 昵称/匹配度/VIP/认证 + ⋯ 菜单（不感兴趣）；
 * 下接 性别·年龄段·角色·雷达最高维度、高亮标签、城市·距离·在线、简介、最多 3 张照片。
 */
@Composable
internal fun DiscoverCard(
    u: V1DiscoverItem, ref: V1Ref,
    onClick: () -> Unit, onChat: () -> Unit, onNotRecommend: () -> Unit,
) {
    // Not keyed, so the more menu's open state follows the composable slot, while the states below
    // reset when the item id changes.
    var moreMenu by remember { mutableStateOf(false) }
    // 头像点开的动作菜单（关注/私信）
    var showActions by remember(u.id) { mutableStateOf(false) }
    // The context and scope here serve only the follow toggle, which is handled inside the card
    // rather than through the screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 关注状态，以接口返回为准；busy 防重复提交
    var followed by remember(u.id) { mutableStateOf(u.isFollowing) }
    var followBusy by remember(u.id) { mutableStateOf(false) }
    // The outer Box anchors the "not interested" menu to the whole card, while the avatar menu is
    // anchored inside the avatar Box.
    Box {
        // Tapping the card opens the profile; the avatar and the ⋯ text have their own clickables,
        // so taps on them do not open the profile.
        Column(Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = SPACE_H, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // 头像区：点头像弹出关注/私信菜单
                Box(Modifier.clickable { showActions = !showActions }) {
                    // A blank avatar URL draws a circle with the first character of the nickname
                    // instead of loading an image.
                    if (u.avatar.isBlank()) {
                        // 无头像时显示昵称首字
                        Box(
                            Modifier.size(54.dp).clip(CircleShape).background(stroke),
                            contentAlignment = Alignment.Center,
                        ) {
                            // take(1) of an empty or space-only nickname is blank, so ifBlank
                            // swaps in a fallback character.
                            Text(u.nickname.take(1).ifBlank { "斯" }, color = textSub, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        AsyncImage(
                            model = u.avatar, contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(54.dp).clip(CircleShape),
                        )
                    }
                    // The online dot sits at the bottom end of the avatar, and its border in the
                    // card color separates it from the image.
                    if (u.online) Box(
                        Modifier.size(12.dp).align(Alignment.BottomEnd).clip(CircleShape).background(huiyuWechat).border(2.dp, cardSurface, CircleShape),
                    )
                    // The offset moves the menu 40dp right and 6dp up from the avatar, and the
                    // 78dp width is why CompactMenuRow forbids wrapping.
                    DropdownMenu(
                        expanded = showActions, onDismissRequest = { showActions = false },
                        modifier = Modifier.width(78.dp),
                        offset = androidx.compose.ui.unit.DpOffset(40.dp, (-6).dp),
                    ) {
                        // The label reflects the local followed state, so it switches as soon as a
                        // toggle response arrives.
                        CompactMenuRow(if (followed) "已关注" else "关注") {
                            // The menu is closed before the request starts, so the result is shown
                            // only by toast and the next label.
                            showActions = false
                            // The busy flag blocks a second toggle while one is in flight, and ids
                            // of zero or below are skipped without a request.
                            if (!followBusy && u.id > 0) {
                                followBusy = true
                                scope.launch {
                                    try {
                                        // The endpoint toggles the relation, so the new state is
                                        // taken from the response rather than by flipping the
                                        // local flag.
                                        val res = ApiProvider.api.followToggle(userId = u.id)
                                        val data = res.data
                                        // Both a success flag and a non-null body are required;
                                        // otherwise followed is left unchanged.
                                        if (res.success && data != null) {
                                            followed = data.following
                                            Toast.makeText(context, if (followed) "已关注" else "已取消关注", Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(context, "操作失败，请重试", Toast.LENGTH_SHORT).show()
                                        }
                                    } catch (e: Exception) {
                                        // Any exception thrown by the call is turned into a
                                        // network toast, and followed stays unchanged.
                                        Toast.makeText(context, "网络异常，请重试", Toast.LENGTH_SHORT).show()
                                    } finally {
                                        // Reset in finally so the button becomes usable again
                                        // after success, failure or an exception.
                                        followBusy = false
                                    }
                                }
                            }
                        }
                        // Closes the menu and hands the chat action to the screen, which receives
                        // the item id.
                        CompactMenuRow("私信") { showActions = false; onChat() }
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // 行1
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f, fill = false) lets a long nickname shrink and stay on one
                        // line so the badges and menu keep their room, without stretching short
                        // names.
                        Text(u.nickname.ifBlank { "斯慕圈用户" }, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                        // 匹配百分比（服务端下发时显示）
                        u.matchScore?.let { s ->
                            Spacer(Modifier.width(6.dp))
                            // Shown only when the server sends a score; null hides the label.
                            Text("匹配 $s%", color = amber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        if (u.isMember) {
                            Spacer(Modifier.width(6.dp))
                            Text("VIP", color = memberGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(memberSoft, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                        // The certified badge depends only on the any flag of verified.
                        if (u.verified.any) {
                            Spacer(Modifier.width(5.dp))
                            Text("已认证", color = textSub, fontSize = 10.sp, modifier = Modifier.background(surfaceMuted, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                        // 右上角三点菜单
                        Spacer(Modifier.weight(1f))
                        // The ⋯ text only opens the card-level menu; the Spacer before it pushes
                        // it to the end of the row.
                        Text(
                            "⋯",
                            color = textSub,
                            fontSize = 18.sp,
                            modifier = Modifier
                                .clickable { moreMenu = true }
                                .padding(horizontal = 4.dp),
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // 行2：性别 · 年龄段 · 主角色 · 雷达最高维度
                    val rows = buildList {
                        if (u.gender.isNotBlank()) add(u.gender)
                        if (u.ageGroup.isNotBlank()) add(u.ageGroup)
                        // Only the first role tag is shown, mapped to a label through the
                        // reference config.
                        u.roleTags.firstOrNull()?.let { add(ref.label(it)) }
                        // A radar entry is shown only when its value is above zero, as its label
                        // followed by the value.
                        u.radarTop?.takeIf { it.value > 0 }?.let { add("${radarLabel(it.key)} ${it.value}") }
                    }
                    // When no part is present the joined text is empty, ifBlank turns it into
                    // null, and the line is skipped.
                    val rowText = rows.joinToString(" · ").ifBlank { null }
                    if (rowText != null) Text(rowText, color = textSub, fontSize = 11.5.sp)
                    // 高亮标签，最多 3 个
                    if (u.highlightTags.isNotEmpty()) {
                        Spacer(Modifier.height(5.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            // At most three tags are drawn even if more are sent.
                            u.highlightTags.take(3).forEach { ht ->
                                Text(ht, color = amber, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.background(brandYellow.copy(alpha = 0.14f), RoundedCornerShape(R_PILL))
                                        .padding(horizontal = 7.dp, vertical = 3.dp))
                            }
                        }
                    }
                    // 辅助行：城市 / 距离 / 在线
                    val meta = buildList {
                        if (u.city.isNotBlank()) add(u.city)
                        // Distances under 1.0 show as "1km 内", and larger ones are truncated, not
                        // rounded: 0.4 shows as "1km 内" and 3.7 as "3km".
                        u.distanceKm?.let { km -> add(if (km < 1.0) "1km 内" else "${km.toInt()}km") }
                        if (u.online) add("在线")
                    }.joinToString(" · ").ifBlank { null }
                    // The meta line is skipped entirely when city, distance and online are all
                    // absent.
                    if (meta != null) { Spacer(Modifier.height(2.dp)); Text(meta, color = textSub.copy(alpha = 0.75f), fontSize = 11.sp) }
                    // 简介，最多两行
                    if (u.bio.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(u.bio, color = textMain.copy(alpha = 0.82f), fontSize = 12.sp, maxLines = 2) }
                }
            }
            // 照片：最多前 3 张正方形小图
            if (u.photos.isNotEmpty()) {
                // The photo row starts after the avatar column: 54dp avatar plus 10dp spacer gives
                // the 64dp start padding, which lines the photos up with the text.
                Spacer(Modifier.height(4.dp))
                Row(
                    Modifier.fillMaxWidth().padding(start = 64.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each shown photo takes an equal share of the remaining width as a square, so
                    // one or two photos are drawn larger than three would be.
                    u.photos.take(3).forEach { url ->
                        AsyncImage(
                            model = url, contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.weight(1f).aspectRatio(1f)
                                .clip(RoundedCornerShape(10.dp)),
                        )
                    }
                }
            }
        }
        // Choosing the item closes the menu first, then calls onNotRecommend, which removes the
        // card only after the server accepts.
        DropdownMenu(expanded = moreMenu, onDismissRequest = { moreMenu = false }) {
            DropdownMenuItem(text = { Text("不感兴趣") }, onClick = { moreMenu = false; onNotRecommend() })
        }
    }
}

/** 紧凑菜单项（头像动作菜单用）。 */
@Composable
private fun CompactMenuRow(label: String, onClick: () -> Unit) {
    // Text is kept on one line without wrapping so labels fit the fixed 78dp avatar menu.
    Box(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = textMain, fontSize = 12.5.sp, softWrap = false, maxLines = 1) }
}

/**
 * The card resolves the radar key to display text through radarWord.
 */
private fun radarLabel(key: String): String = radarWord(key)
