/*
 * Runs the attribute self-test screen as a small state machine built from remembered MutableState
 * holders. On first composition it asks the server for an existing result and shows it if today's
 * attempt or the attempt limit is used up; otherwise loadPaper fetches the questions. Each answer
 * goes into a map from question id to scale value. submit posts that map and stores the returned
 * result, which switches both the content and the bottom bar to QuizResultView. The content area
 * checks its states in a fixed order: result, load failure, loading, then the current question.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1QuizPaper
import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.data.model.radarWord
import com.brirerex.app.data.model.roleWord
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.component.RadarChartView
import com.brirerex.app.ui.theme.FS_HEAD
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.R_INPUT
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.memberGold
import com.brirerex.app.ui.theme.memberSoft
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * Thin suspend wrapper over the API client's result call; callers run it through V1Call.run and
 * read ok, data and msg from what comes back.
 */
private suspend fun fetchQuizResult(): V1Resp<V1QuizResult> = ApiProvider.apiV1.quizResult()

/**
 * Same shape as fetchQuizResult, for the question paper; only loadPaper calls it.
 */
private suspend fun fetchQuizPaper(): V1Resp<V1QuizPaper> = ApiProvider.apiV1.quizPaper()

/**
 * 属性自测屏：今天已测过则直接展示上次结果，否则加载题库逐题作答，
 * 提交后在同一页把题目区替换成测评结果。
 */
@Composable
fun AttributeQuizScreen(onBack: () -> Unit, onDone: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val paper = remember { mutableStateOf<V1QuizPaper?>(null) }
    val loadFailed = remember { mutableStateOf(false) }
    // Keyed by question id, so answering a question again overwrites its entry, and size counts
    // distinct answered questions rather than clicks.
    val answers = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // Zero-based position in p.questions. It changes only through option clicks and the
    // previous/next buttons, each of which checks the 0..total-1 bounds first.
    val index = remember { mutableStateOf(0) }
    val submitting = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<V1QuizResult?>(null) }
    // 今天已测过（或已达次数上限）时为 true。
    val takenToday = remember { mutableStateOf(false) }

    // The Unit key runs this check once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // 先查今天是否已测，已测直接展示结果。
        val r = V1Call.run { fetchQuizResult() }
        // All four conditions must hold to skip the quiz. A result not produced by the quiz, or
        // one with neither flag set, falls through to loading a fresh paper.
        if (r.ok && r.data != null && r.data.answeredByQuiz && (r.data.takenToday || r.data.limitReached)) {
            result.value = r.data
            takenToday.value = true
        } else {
            // The launched coroutine is already running, but loadPaper starts its own job in the
            // remembered scope and returns at once.
            loadPaper(scope, loadFailed, context, paper)
        }
    }

    // Retry reuses loadPaper, which clears loadFailed first, so the content drops back to the
    // spinner while paper is still null.
    val onRetry: () -> Unit = { loadPaper(scope, loadFailed, context, paper) }
    // submit does its own checks for a running request and for unanswered questions, so this
    // lambda can be called at any time.
    val onSubmit: () -> Unit =
        { submit(context, scope, submitting, paper, answers, result, takenToday) }

    Scaffold(
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pageBg),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = textMain
                        )
                    }
                },
                title = {
                    Text(
                        text = if (result.value != null) "测评结果" else "属性自测",
                        color = textMain,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            )
        },
        bottomBar = {
            val p = paper.value
            if (result.value != null || (p != null && p.total > 0)) {
                // Reached only when there is a result or a paper with total above zero, so the bar
                // stays hidden while loading, after a failed first load, and for a zero-question
                // paper.
                Surface(color = pageBg, shadowElevation = 10.dp) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = SPACE_H, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The finish button appears only when takenToday is false. That means a
                        // result restored at start, or a submission that hit the limit, offers
                        // only the back button.
                        if (result.value != null) {
                            TextButton(onClick = onBack) { Text("返回", color = textSub) }
                            Spacer(Modifier.weight(1f))
                            if (!takenToday.value) {
                                TextButton(onClick = onDone) {
                                    Text("完成", color = brandYellow, fontWeight = FontWeight.Bold)
                                }
                            }
                        } else {
                            // The count uses the map size against p.total, matching the check
                            // submit performs before sending.
                            Text("已答 ${answers.value.size} / ${p?.total ?: 0}", color = textSub, fontSize = 13.sp)
                            Spacer(Modifier.weight(1f))
                            // This button stays enabled with questions unanswered; submit then
                            // shows a toast with the missing count instead of sending.
                            TextButton(onClick = onSubmit, enabled = !submitting.value) {
                                Text(
                                    if (submitting.value) "提交中…" else "提交",
                                    color = brandYellow,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = pageBg
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SPACE_H)
        ) {
            // ① 已提交 → 结果页
            val r = result.value
            // return@Scaffold leaves the content lambda early so no later state is composed. This
            // works inside Column because Column is inline.
            if (r != null) {
                QuizResultView(r, takenToday.value)
                return@Scaffold
            }

            // ② 题库加载失败 → 错误 + 重试
            if (loadFailed.value) {
                Spacer(Modifier.height(60.dp))
                Text("题库加载失败", color = textSub, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = onRetry) { Text("重试", color = brandYellow, fontWeight = FontWeight.Bold) }
                return@Scaffold
            }

            // ③ 题库加载中
            val p = paper.value
            // A null paper with loadFailed false means a request is in flight, or has not started
            // yet while the existing-result check runs.
            if (p == null) {
                Spacer(Modifier.height(80.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = brandYellow,
                        strokeWidth = 2.dp
                    )
                }
                return@Scaffold
            }

            // ④ 逐题作答
            val q = p.questions.getOrNull(index.value)
            // getOrNull covers an index outside the question list, such as an empty list, showing
            // a message instead of throwing.
            if (q == null) {
                Spacer(Modifier.height(40.dp))
                Text("题目为空", color = textSub)
                return@Scaffold
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (index.value + 1).toString(),
                    color = amber,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // The denominator is p.total, not questions.size, so the two are assumed to agree
                // for the progress and navigation checks.
                Text(" / ${p.total}", color = textSub, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text("已答 ${answers.value.size} 题", color = textSub, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            // 进度条
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(stroke)
            ) {
                // The fill fraction is (index + 1) / total; for example, index 2 of total 10 fills
                // 0.3 of the track. coerceAtLeast(1) keeps a zero total from dividing by zero.
                Box(
                    modifier = Modifier
                        .fillMaxWidth((index.value + 1f) / p.total.coerceAtLeast(1))
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(brandYellow)
                )
            }
            Spacer(Modifier.height(26.dp))
            Text(
                q.text,
                color = textMain,
                fontSize = FS_HEAD,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp
            )
            Spacer(Modifier.height(6.dp))
            Text("选出最接近你的一档，没有对错", color = textSub, fontSize = 12.sp)
            Spacer(Modifier.height(22.dp))
            // One row per scale option. A row is selected when the stored answer for the current
            // question equals that option's value, so returning to a question shows the earlier
            // choice.
            p.scale.forEach { s ->
                val selected = answers.value[q.id] == s.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(R_INPUT))
                        .background(if (selected) brandSoft else cardSurface)
                        .border(
                            if (selected) 1.5.dp else 1.dp,
                            if (selected) brandYellow else stroke,
                            RoundedCornerShape(R_INPUT)
                        )
                        .clickable {
                            // 选中后记下答案，并自动跳到下一题
                            answers.value = answers.value + (q.id to s.value)
                            // On the last question the index stays put, so the final answer does
                            // not advance past the list; the user then submits from the bottom
                            // bar.
                            if (index.value < p.total - 1) index.value = index.value + 1
                        }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) brandYellow else surfaceMuted),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            s.value.toString(),
                            color = if (selected) textMain else textSub,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        s.label,
                        color = if (selected) textMain else textSub,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Previous and next appear only when a neighbouring question exists. Next does not
                // require the current question to be answered.
                if (index.value > 0) {
                    TextButton(onClick = { index.value = index.value - 1 }) { Text("上一题", color = textSub) }
                }
                Spacer(Modifier.weight(1f))
                if (index.value < p.total - 1) {
                    TextButton(onClick = { index.value = index.value + 1 }) { Text("下一题", color = textSub) }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * 装载题库；失败时标记 loadFailed 并提示，可重试。
 */
private fun loadPaper(
    scope: CoroutineScope,
    loadFailed: MutableState<Boolean>,
    context: Context,
    paper: MutableState<V1QuizPaper?>
) {
    // The flag is cleared before launching so a retry leaves the error view at once; paper is
    // still null, so the spinner shows until the request ends.
    loadFailed.value = false
    scope.launch {
        val r = V1Call.run { fetchQuizPaper() }
        // Success needs both ok and non-null data. On any other outcome the error view is shown
        // and the toast uses the server message, or a default text when that message is blank.
        if (r.ok && r.data != null) {
            paper.value = r.data
        } else {
            loadFailed.value = true
            Toast.makeText(context, r.msg.ifBlank { "题库加载失败" }, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * 提交答案；未答完时提示剩余题数，提交中重复调用会被忽略。
 */
fun submit(
    context: Context,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    paper: MutableState<V1QuizPaper?>,
    answers: MutableState<Map<Int, Int>>,
    result: MutableState<V1QuizResult?>,
    takenToday: MutableState<Boolean>
) {
    // The guards run in order: an in-flight request, then a missing paper, then unanswered
    // questions. Each returns without side effects, except the last one, which shows a toast.
    if (submitting.value) return
    val p = paper.value ?: return
    // For example, total 10 with 8 answers shows a toast naming 2 missing questions, and nothing
    // is sent.
    if (answers.value.size < p.total) {
        Toast.makeText(context, "还有 ${p.total - answers.value.size} 题没答", Toast.LENGTH_SHORT).show()
        return
    }
    // The flag is set before launching, so a second call during the request returns at the first
    // guard.
    submitting.value = true
    scope.launch {
        // 主请求带 answers 映射；备用请求用 "qid:val,..." 字符串。
        val body = mapOf("answers" to answers.value)
        // Entries are joined in the map's iteration order; answers {3→2, 5→4} give "3:2,5:4".
        val fb = answers.value.entries.joinToString(",") { "${it.key}:${it.value}" }
        val r = V1Call.runWithFallback(
            { quizSubmitResp(body) },
            { quizSubmitGetResp(fb) }
        )
        // The flag is cleared before the response is checked, so the submit controls re-enable on
        // both success and failure.
        submitting.value = false
        if (r.ok && r.data != null) {
            // Storing the result is what switches the title, content and bottom bar to result
            // mode.
            result.value = r.data
            // 达到次数上限时视为今天已测。
            if (r.data.limitReached) takenToday.value = true
        } else {
            Toast.makeText(context, r.msg.ifBlank { "提交失败，请重试" }, Toast.LENGTH_SHORT).show()
        }
    }
}

/** 结果页内容：五维雷达 + 各项占比 + 建议角色，直接排进调用方的 Column。 */
@Composable
private fun QuizResultView(result: V1QuizResult, takenToday: Boolean = false) {
    // 按 radarKeys 顺序取值；为空时用固定 5 项
    val keys = result.radarKeys.ifEmpty { listOf("sado", "dom", "switch", "maso", "sub") }
    // A key missing from radar counts as 0, and every value is clamped to 0..100 before charting.
    val values = keys.map { (result.radar[it] ?: 0).coerceIn(0, 100) }
    // Labels prefer the server's radarLabels and fall back to radarWord for keys it does not name.
    val fullLabels = keys.map { result.radarLabels[it] ?: radarWord(it) }
    // 各维分值占总分的百分比
    val sum = values.sum().coerceAtLeast(1)
    // Values [80, 60, 40, 20, 0] sum to 200 and give 40, 30, 20, 10, 0. Each share is rounded
    // separately, so the total can miss 100; three values of 1 give 33 each. The sum is coerced to
    // at least 1, so all-zero values show 0% rather than dividing by zero.
    val pct = values.map { Math.round(it * 100f / sum) }

    Spacer(Modifier.height(8.dp))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardSurface)
            .padding(horizontal = SPACE_H, vertical = 12.dp)
    ) {
        Text("五维属性雷达", color = textMain, fontSize = FS_SUB, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("由 ${result.answered}/${result.total} 道题计算得出",
            color = textSub, fontSize = 12.sp)
        // The notice appears only when the caller passes true; AttributeQuizScreen passes its
        // takenToday state.
        if (takenToday) {
            Spacer(Modifier.height(4.dp))
            Text("今天已经测过了，明天可以再测一次", color = amber, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        // Values and labels are built from the same keys list, so each value lines up with its
        // label by index.
        RadarChartView(values, fullLabels)
    }

    Spacer(Modifier.height(12.dp))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardSurface)
            .padding(horizontal = SPACE_H, vertical = 12.dp)
    ) {
        Text("各项占比（%）", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // pct is mapped from values, which are mapped from keys, so getOrElse's fallback of 0
        // covers only a size mismatch.
        keys.forEachIndexed { i, k ->
            val p = pct.getOrElse(i) { 0 }.coerceIn(0, 100)
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    result.radarLabels[k] ?: radarWord(k),
                    modifier = Modifier.width(52.dp),
                    color = textSub,
                    fontSize = 13.sp
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(stroke)
                ) {
                    // The bar width is p / 100 of the track; for example, 40% fills 0.4.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(if (p == 0) 0f else p / 100f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(brandYellow)
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text("$p%", modifier = Modifier.width(42.dp), color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The suggested-role card is left out when the list is empty; each entry is shown through
    // roleWord.
    if (result.suggested.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardSurface)
                .padding(horizontal = SPACE_H, vertical = 12.dp)
        ) {
            Text("建议角色", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                // All chips sit in one Row with no wrapping, so a long list runs past the card's
                // width.
                result.suggested.forEach { s ->
                    Text(
                        roleWord(s),
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .background(memberSoft, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = memberGold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }

    // Bottom space so the last card is not flush with the end of the scrolling column.
    Spacer(Modifier.height(24.dp))
}
