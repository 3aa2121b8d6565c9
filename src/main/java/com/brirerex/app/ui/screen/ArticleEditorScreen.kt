/*
 * Shows a compose screen where members write a long article with a title, a category and a body,
 * then publish it as a post with kind "long". Non-members get a member gate card and the function
 * returns before any editor state exists. The fields live in remembered state. The category chips
 * start from the built-in list and are replaced by the server list once it loads. publish()
 * validates the fields, sets sending and launches the request on the composition scope. The
 * request sets success or errorMsg, and an effect keyed on success waits 900 ms and then calls
 * onPublished.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.V1ZhishiCategory
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.component.MemberGateCard
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.brandYellowDark
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 最小正文字数（按非空白字符） */
private const val MIN_WORDS = 300
/**
 * Counts non-whitespace characters, the same way as MIN_WORDS; the body field refuses any edit
 * that would push the count past this limit.
 */
private const val MAX_WORDS = 20_000

/**
 * These chips stay on screen unless the server returns a non-empty list; publish sends the chosen
 * key, and keys must be unique because the chip row uses them as item keys.
 */
private val ARTICLE_CATS = listOf(
    V1ZhishiCategory("newbie", "新手必看"),
    V1ZhishiCategory("self", "自我认知"),
    V1ZhishiCategory("safety", "安全常识"),
    V1ZhishiCategory("story", "故事和人"),
    V1ZhishiCategory("wiki", "圈子百科"),
)

/**
 * 写长文页面，仅会员可用。
 */
@Composable
fun ArticleEditorScreen(
    onPublished: () -> Unit,
    onCancel: () -> Unit = {},
    onUpgrade: () -> Unit = {},
) {
    // 非会员只显示会员引导卡片
    val isMember = Session.profile?.isMember == true
    // A null Session.profile counts as non-member, because null == true is false.
    if (!isMember) {
        MemberGateCard(
            title = "写长文 · 会员专属",
            desc = "在学知势发布长文仅对永久会员开放。开通 38 元终身会员，即可沉淀你的经验与故事。",
            onOpenPlans = onUpgrade,
            onBack = onCancel,
            source = "article",
        )
        // Returning here means the state, the category fetch and the success effect below never
        // start for non-members.
        return
    }

    // The title never exceeds 60 characters, because its field rejects longer values.
    var title by remember { mutableStateOf("") }
    // Holds the selected category key; an empty string means no chip is chosen, and publish()
    // rejects that.
    var category by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Starts with the built-in categories and is swapped only by the fetch below.
    var cats by remember { mutableStateOf(ARTICLE_CATS) }
    // Stays true from a passing validation until the request coroutine ends; it blocks re-entry
    // into publish(), disables Cancel and swaps the button label for a spinner.
    var sending by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Set only after a successful response; it keeps the button disabled, turns the message amber
    // and triggers the delayed onPublished.
    var success by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Counts non-whitespace characters; for example "ab c\n" gives 3, so spaces and line breaks
    // never help reach MIN_WORDS.
    val bodyCount = body.count { !it.isWhitespace() }
    // Only the non-blank checks gate the button. The 2-character title, the category and MIN_WORDS
    // are checked in publish(), so the button stays enabled and a tap shows the reason instead.
    // After a success it stays disabled, so the article is not published twice before leaving.
    val canPublish = title.isNotBlank() && body.isNotBlank() && !sending && !success

    // 拉服务端分类；失败则沿用内置清单
    LaunchedEffect(Unit) {
        // Runs once because the key is Unit; a thrown exception, ok false, null data or an empty
        // list each leave cats unchanged.
        runCatching { ApiProvider.apiV1.zhishiCategories() }
            .getOrNull()
            ?.takeIf { it.ok }
            ?.data?.list
            ?.takeIf { it.isNotEmpty() }
            ?.let { cats = it.map { c -> V1ZhishiCategory(c.key, c.name) } }
    }

    // The checks run in order (title, then category, then body), so only the first failing one is
    // shown; for example, a valid title and category with 250 counted characters reports 50
    // missing.
    fun publish() {
        // A second guard against a repeat tap while a request is in flight.
        if (sending) return
        errorMsg = when {
            title.trim().length < 2 -> "请先填写标题（至少 2 个字）"
            category.isBlank() -> "请选择一个分类"
            bodyCount < MIN_WORDS -> "学知势是长文，正文还差 ${MIN_WORDS - bodyCount} 字（至少 $MIN_WORDS 字）"
            else -> null
        }
        // On a failed check, errorMsg keeps the reason on screen and sending stays false, so the
        // user can correct the field and tap again.
        if (errorMsg != null) return
        // Setting sending before launch means the next recomposition disables the button before
        // the request returns.
        sending = true
        // The coroutine belongs to the composition scope, so it is cancelled if this screen leaves
        // composition.
        scope.launch {
            try {
                // 以 kind = "long" 发布为长文
                val resp = ApiProvider.api.publishMoodWithImages(
                    content = body.trim(),
                    visibility = "public",
                    images = "",
                    kind = "long",
                    title = title.trim(),
                    category = category,
                )
                // The server's own message takes priority over the default success text, and both
                // are shown in the same slot as errors.
                if (resp.success) {
                    success = true
                    errorMsg = resp.data?.msg ?: "文章已发布到学知势"
                } else {
                    // A rejected publish keeps success false, so the button re-enables once
                    // sending resets.
                    errorMsg = resp.msg ?: "发布失败"
                }
            } catch (e: Exception) {
                // Any thrown exception becomes a message; a missing exception message falls back
                // to a generic network error.
                errorMsg = e.message ?: "网络错误"
            }
            // Sending is reset on every path that reaches here; after a success the button stays
            // disabled through !success.
            sending = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // 顶栏：取消 / 标题 / 发布
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Cancel is not clickable while a request runs, so the screen cannot be left
            // mid-publish through this control.
            Text(
                "取消",
                color = textSub,
                fontSize = 14.5.sp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(enabled = !sending) { onCancel() }
                    .padding(end = 24.dp, top = 6.dp, bottom = 6.dp),
            )
            Text("写文章", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            // Enabled only through canPublish; the finer checks are reported by publish() after
            // the tap.
            Button(
                onClick = { publish() },
                enabled = canPublish,
                shape = RoundedCornerShape(17.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandYellow,
                    disabledContainerColor = brandYellow.copy(alpha = 0.35f),
                ),
                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 0.dp),
                modifier = Modifier.align(Alignment.CenterEnd).height(30.dp),
            ) {
                // The spinner replaces the label for as long as sending is true.
                if (sending) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = textMain, strokeWidth = 2.dp)
                } else {
                    Text("发布", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // weight(1f) gives this scrolling area all the height left below the 52 dp top bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(6.dp))

            // 标题区
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardSurface)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 「学知势」定位标签 + 字数计数
                    Text(
                        "学知势 · 长文",
                        color = textSub,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .background(surfaceMuted, RoundedCornerShape(10.dp))
                            .padding(horizontal = 9.dp, vertical = 3.dp),
                    )
                    Spacer(Modifier.weight(1f))
                    // Shows the raw length including spaces, unlike the body counter, which skips
                    // whitespace.
                    Text("${title.length} / 60", color = textSub.copy(alpha = 0.8f), fontSize = 11.sp)
                }
                Spacer(Modifier.height(10.dp))
                // An edit over 60 characters is dropped whole, so pasting long text leaves the
                // title unchanged instead of truncating it.
                BasicTextField(
                    value = title,
                    onValueChange = { if (it.length <= 60) title = it },
                    textStyle = TextStyle(color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                    cursorBrush = SolidColor(brandYellow),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (title.isEmpty()) Text("给这篇文章起个标题", color = Color(0xFFAEB4BC), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        inner()
                    },
                )
            }

            Spacer(Modifier.height(10.dp))

            // 分类选择
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardSurface)
                    .padding(vertical = 12.dp),
            ) {
                Text("选择分类", color = textSub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp))
                Spacer(Modifier.height(4.dp))
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                ) {
                    // Tapping a chip stores its key; tapping the selected chip again keeps it
                    // selected, because there is no deselect.
                    items(cats, key = { it.key }) { c ->
                        val sel = category == c.key
                        Text(
                            c.name,
                            color = if (sel) brandYellowDark else textSub,
                            fontSize = 12.5.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier
                                .background(if (sel) brandYellow else surfaceMuted, RoundedCornerShape(17.dp))
                                .clickable { category = c.key }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // 正文编辑区（最少 300 字）
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardSurface)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                // Any edit that would raise the non-whitespace count above MAX_WORDS is dropped
                // whole; whitespace can still be added at the limit.
                BasicTextField(
                    value = body,
                    onValueChange = { if (it.count { c -> !c.isWhitespace() } <= MAX_WORDS) body = it },
                    textStyle = TextStyle(color = textMain, fontSize = 16.sp, lineHeight = 27.sp),
                    cursorBrush = SolidColor(brandYellow),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
                    decorationBox = { inner ->
                        if (body.isEmpty()) Text("把想讲清楚的事写完整——经验、观点、故事都可以。\n分成几段，读起来会舒服很多。", color = Color(0xFFAEB4BC), fontSize = 16.sp, lineHeight = 27.sp)
                        inner()
                    },
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Uses the same threshold as publish(), so the hint and the validation agree;
                    // at 299 counted characters it reports 1 missing.
                    val enough = bodyCount >= MIN_WORDS
                    Text(
                        if (enough) "$bodyCount 字" else "还差 ${MIN_WORDS - bodyCount} 字（至少 $MIN_WORDS 字）",
                        color = if (enough) amber else textSub,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    Text("$bodyCount / $MAX_WORDS", color = textSub.copy(alpha = 0.8f), fontSize = 11.sp)
                }
            }

            // 提示/错误
            errorMsg?.let {
                Spacer(Modifier.height(14.dp))
                // errorMsg carries both errors and the success text, so success decides between
                // amber and red.
                Text(it, color = if (success) amber else dangerRed, fontSize = 13.sp)
            }

            Spacer(Modifier.height(14.dp))
            Text(
                "长文发布后会出现在「知势」栏目，不进社区动态流",
                color = textSub.copy(alpha = 0.75f),
                fontSize = 10.5.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    // 发布成功后稍作停留再回调
    LaunchedEffect(success) {
        // The effect restarts whenever success changes; only the true case waits 900 ms so the
        // message can be read, then leaves through onPublished, unless the screen is disposed
        // first.
        if (success) {
            delay(900)
            onPublished()
        }
    }
}
