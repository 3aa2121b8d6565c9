/*
 * Builds the form screen where a member fills in profile details and publishes a friend-seeking
 * post. On entry a LaunchedEffect loads the current agreement and saved attributes through V1Call
 * and writes them into remembered state. The inputs, the live preview card and the submit button
 * all read that same state on every recomposition. Submitting needs the agreement ticked, or
 * already signed, and a self-introduction of at least 10 trimmed characters. It then sets the
 * submitting flag and passes the state holders to publishJoin in a coroutine. The private and
 * internal helpers below give the card, label, text-field and chip styling.
 */
package com.brirerex.app.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.Session
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.R_CARD
import com.brirerex.app.ui.theme.R_INPUT
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.launch

// 各枚举的展示文案（键 to 展示名）
internal val JOIN_ROLES = listOf("dom" to "Dominant", "sub" to "Submissive", "switch" to "Switch", "maso" to "Masochist")
/**
 * Keys are the values kept in expLevel and matched against loaded data; the second item of each
 * pair is only the chip label.
 */
internal val JOIN_LEVELS = listOf("newbie" to "新手", "beginner" to "入门", "experienced" to "有经验", "veteran" to "资深")
/**
 * Plain strings serve as both key and label (see the map at the interests chips); loaded interest
 * tags not in this list are dropped.
 */
internal val JOIN_INTERESTS = listOf("咖啡", "展览", "旅行", "阅读", "音乐", "电影", "运动", "美食")

@Composable
fun JoinFriendScreen(onBack: () -> Unit = {}, onPublished: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // publish still running then is cancelled too.
    val scope = rememberCoroutineScope()

    // ── 表单状态 ──
    val cityState = remember { mutableStateOf(Session.profile?.city ?: "") }
    var city by cityState
    val roleTagState = remember { mutableStateOf("") }       // 单选
    var roleTag by roleTagState
    val expLevelState = remember { mutableStateOf("") }      // 单选
    var expLevel by expLevelState
    val selfIntroState = remember { mutableStateOf("") }     // 至少 10 字
    var selfIntro by selfIntroState
    val seekingState = remember { mutableStateOf("") }
    var seeking by seekingState
    val interestsState = remember { mutableStateOf(setOf<String>()) } // 多选
    var interests by interestsState
    // 身高 / 体重 / 年龄 / 入圈时间 选填
    val heightState = remember { mutableStateOf("") }
    var height by heightState
    val weightState = remember { mutableStateOf("") }
    var weight by weightState
    val ageState = remember { mutableStateOf("") }
    var age by ageState
    val entryYearState = remember { mutableStateOf("") }
    var entryYear by entryYearState

    // 入圈协议
    var agreementTitle by remember { mutableStateOf("斯慕圈社区公约") }
    val agreementVersionState = remember { mutableStateOf("1.0") }
    var agreementVersion by agreementVersionState
    var agreementText by remember { mutableStateOf("") }
    var agreementSigned by remember { mutableStateOf(false) }
    val agreedState = remember { mutableStateOf(false) }
    var agreed by agreedState
    var showAgreementDialog by remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState

    // 进入页：获取当前协议并回显已有资料
    LaunchedEffect(Unit) {
        // If the fetch is not ok or has no data, the defaults stay: the built-in title, version
        // "1.0", empty text and signed false. The checkbox row is then shown and the dialog body
        // is empty.
        val ar = V1Call.run { fetchAgreement() }
        if (ar.ok && ar.data != null) {
            val a = ar.data
            agreementTitle = a.title; agreementVersion = a.version; agreementText = a.text
            // Copying signed into agreed lets a member who has already signed pass the agreed
            // check at submit, even though the checkbox row is hidden.
            agreementSigned = a.signed; agreed = a.signed
        }
        // This runs after the agreement fetch in the same coroutine, so the two requests are
        // sequential. Only intro, seeking, level, interests and role are filled from the result.
        // Height, weight, age and entry year keep their empty start values.
        val gr = V1Call.run { fetchAttributes() }
        // The loaded attributes are applied only when ok is true and the attributes are non-null.
        val ex = gr.data?.attributes
        if (gr.ok && ex != null) {
            selfIntro = ex.selfIntro
            seeking = ex.circle.seeking
            expLevel = ex.circle.experienceLevel
            interests = ex.circle.interestTags.filter { it in JOIN_INTERESTS }.toSet()
            // Only the first stored tag that matches a JOIN_ROLES key is kept. With tags ["x",
            // "sub", "dom"] the role becomes "sub". With no match it stays "", so no role chip is
            // selected.
            roleTag = ex.roleTags.firstOrNull { t -> JOIN_ROLES.any { it.first == t } } ?: ""
        }
    }

    // ── 页面 ──
    Column(
        Modifier
            .fillMaxSize()
            .background(pageBg)
            .verticalScroll(rememberScrollState())
    ) {
        // head
        Row(
            Modifier
                .fillMaxWidth()
                .background(cardSurface)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = textMain,
                modifier = Modifier
                    .size(22.dp)
                    .clickable { onBack() }
            )
            Spacer(Modifier.width(12.dp))
            Text("发交友信息", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(brandSoft)
                    .padding(12.dp)
            ) {
                Text(
                    "内容会同步到个人资料，并发布一条交友动态。装了 App 的会员能直接在动态流里回复你。",
                    color = amber,
                    fontSize = 12.sp,
                    lineHeight = 19.sp
                )
            }

            Spacer(Modifier.height(12.dp))

            // ① 关于我
            JoinCard("01　关于我") {
                JoinLabel("所在城市")
                JoinInput(city, { city = it }, "填写城市")
                Spacer(Modifier.height(12.dp))
                JoinLabel("身份")
                // With roleTag "" the set is {""}, which matches no key, so no chip is on. Tapping
                // a chip always sets that key, so a role can be changed but never cleared. The
                // level chips below work the same way.
                JoinChips(JOIN_ROLES, setOf(roleTag)) { roleTag = it }
                Spacer(Modifier.height(12.dp))
                JoinLabel("经验")
                JoinChips(JOIN_LEVELS, setOf(expLevel)) { expLevel = it }
                Spacer(Modifier.height(12.dp))
                JoinLabel("身高")
                JoinInput(height, { height = it }, "选填")
                Spacer(Modifier.height(12.dp))
                JoinLabel("体重")
                JoinInput(weight, { weight = it }, "选填")
                Spacer(Modifier.height(12.dp))
                JoinLabel("年龄")
                JoinInput(age, { age = it }, "选填")
                Spacer(Modifier.height(12.dp))
                JoinLabel("入圈时间")
                JoinInput(entryYear, { entryYear = it }, "选填")
            }

            Spacer(Modifier.height(12.dp))

            // ② 自我介绍（必填，至少 10 字）
            JoinCard("02　自我介绍　必填") {
                // lines = 4 gives a multi-line field with a minimum height of 88dp (4 × 22).
                JoinInput(selfIntro, { selfIntro = it }, "介绍一下自己，至少 10 个字", lines = 4)
            }

            Spacer(Modifier.height(12.dp))

            // ③ 想认识（选填）
            JoinCard("03　想认识　选填") {
                JoinInput(seeking, { seeking = it }, "想认识什么样的人", lines = 2)
                Spacer(Modifier.height(12.dp))
                JoinLabel("兴趣")
                JoinChips(JOIN_INTERESTS.map { it to it }, interests) {
                    // Interests toggle: tapping a selected chip removes it and tapping an
                    // unselected one adds it, so several can be on at once.
                    interests = if (it in interests) interests - it else interests + it
                }
            }

            Spacer(Modifier.height(12.dp))

            // ④ 发布预览
            JoinCard("发布预览") {
                // The preview is recomputed from state on every recomposition. Unknown or empty
                // keys give null labels, which become "" and are filtered out.
                val roleLabel = JOIN_ROLES.find { it.first == roleTag }?.second
                val levelLabel = JOIN_LEVELS.find { it.first == expLevel }?.second
                // Example: city " 上海 ", role "sub", no level and interests {咖啡, 音乐} give "上海 ·
                // Submissive · 咖啡 / 音乐". With every part blank, the fallback text is shown
                // instead.
                val meLine = listOf(city.trim(), roleLabel ?: "", levelLabel ?: "", interests.joinToString(" / "))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                Text("【自我介绍】${selfIntro.ifBlank { "（尚未填写）" }}", color = textMain, fontSize = 12.5.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(4.dp))
                Text("【想认识】${seeking.ifBlank { "聊得来、相处舒服就好" }}", color = textMain, fontSize = 12.5.sp)
                Spacer(Modifier.height(4.dp))
                Text("【关于我】${meLine.ifBlank { "斯慕圈成员" }}", color = textMain, fontSize = 12.5.sp)
                Spacer(Modifier.height(4.dp))
                // Each optional field is trimmed and gets its label only when non-blank. Height
                // "170" and age "25" alone give "身高 170 · 年龄 25".
                val basicLine = listOf(
                    height.trim().let { if (it.isBlank()) "" else "身高 $it" },
                    weight.trim().let { if (it.isBlank()) "" else "体重 $it" },
                    age.trim().let { if (it.isBlank()) "" else "年龄 $it" },
                    entryYear.trim().let { if (it.isBlank()) "" else "入圈时间 $it" }
                ).filter { it.isNotBlank() }.joinToString(" · ")
                // The basic-info line and its spacer appear only when at least one of the four
                // optional fields has text.
                if (basicLine.isNotBlank()) {
                    Text("【基本资料】$basicLine", color = textMain, fontSize = 12.5.sp)
                    Spacer(Modifier.height(4.dp))
                }
                Text("#交友", color = amber, fontSize = 12.5.sp)
                Spacer(Modifier.height(8.dp))
                Text("将以短动态发布到社区流", color = textSub, fontSize = 11.sp)
            }

            Spacer(Modifier.height(16.dp))

            // 入圈协议：未签署时需勾选同意
            if (!agreementSigned) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A hand-drawn checkbox: tapping flips agreed, and the fill, border and tick
                    // all follow that flag.
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (agreed) brandYellow else surfaceMuted)
                            .border(1.dp, if (agreed) brandYellow else stroke, RoundedCornerShape(4.dp))
                            .clickable { agreed = !agreed },
                        contentAlignment = Alignment.Center
                    ) {
                        if (agreed) Text("✓", color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(9.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "我已阅读并签署《$agreementTitle》v$agreementVersion，确认已满 18 周岁",
                            color = textSub,
                            fontSize = 11.5.sp,
                            lineHeight = 18.sp
                        )
                        Text(
                            "查看全文",
                            color = amber,
                            fontSize = 11.5.sp,
                            modifier = Modifier
                                .padding(top = 3.dp)
                                .clickable { showAgreementDialog = true }
                        )
                    }
                }
            }

            // 发布并更新资料
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(R_INPUT))
                    .background(if (submitting) brandYellow.copy(alpha = 0.55f) else brandYellow)
                    .clickable(enabled = !submitting) {
                        // The checks run in order, and each shows a toast and returns without
                        // starting a coroutine. An unticked agreement is reported before a short
                        // intro.
                        if (!agreed) { Toast.makeText(ctx, "请先阅读并签署《$agreementTitle》", Toast.LENGTH_SHORT).show(); return@clickable }
                        // The trimmed length counts UTF-16 chars. "  你好你好  " trims to 4 and is
                        // rejected. A character outside the BMP, such as many emoji, counts as 2.
                        if (selfIntro.trim().length < 10) { Toast.makeText(ctx, "自我介绍至少 10 个字", Toast.LENGTH_SHORT).show(); return@clickable }
                        // This is set before the coroutine starts, so a second tap in the same
                        // frame hits clickable(enabled = false) and cannot launch a second
                        // publish. publishJoin gets the state so it can clear the flag
                        // itself.
                        submitting = true
                        scope.launch {
                            // The holders are passed so publishJoin works with the same state the
                            // form shows, not with values captured at tap time.
                            publishJoin(ctx, onPublished, cityState, roleTagState, expLevelState, selfIntroState, seekingState, interestsState, heightState, weightState, ageState, entryYearState, agreedState, agreementVersionState, submittingState)
                        }
                    }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label and the 0.55-alpha background both follow submitting, so the button
                // looks and acts disabled until the flag is cleared.
                Text(
                    if (submitting) "发布中…" else "发布并更新资料",
                    color = textMain,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "发布后可在「我的动态」中管理；重复点击不会重复发布",
                color = textSub,
                fontSize = 11.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 30.dp)
            )

            // 协议全文
            if (showAgreementDialog) {
                // The dialog closes on an outside tap or on the button. Its body scrolls so a long
                // agreement text fits.
                AlertDialog(
                    onDismissRequest = { showAgreementDialog = false },
                    title = { Text(agreementTitle, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
                    text = { Column(Modifier.verticalScroll(rememberScrollState())) { Text(agreementText, color = textSub, fontSize = 12.sp, lineHeight = 20.sp) } },
                    confirmButton = { TextButton(onClick = { showAgreementDialog = false }) { Text("知道了", color = amber) } }
                )
            }
        }
    }
}

@Composable
private fun JoinCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(R_CARD))
            .background(cardSurface)
            .padding(14.dp)
    ) {
        Text(title, color = amber, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        content()
    }
}

@Composable
internal fun JoinLabel(s: String) { Text(s, color = textSub, fontSize = 11.5.sp, modifier = Modifier.padding(bottom = 7.dp)) }

@Composable
internal fun JoinInput(value: String, onChange: (String) -> Unit, placeholder: String, lines: Int = 1) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(R_INPUT))
            .background(surfaceMuted)
            .padding(horizontal = 12.dp, vertical = 11.dp)
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = (lines * 22).dp),
            textStyle = TextStyle(color = textMain, fontSize = 13.5.sp, lineHeight = 22.sp),
            singleLine = lines == 1,
            cursorBrush = SolidColor(amber)
        )
        // The placeholder is drawn after the text field in the Box, so it overlays the empty field
        // and disappears with the first character.
        if (value.isEmpty()) {
            Text(placeholder, color = Color(0xFF9AA0AA), fontSize = 13.sp)
        }
    }
}

@Composable
internal fun JoinChips(list: List<Pair<String, String>>, set: Set<String>, onChange: (String) -> Unit) {
    // A thin pass-through that keeps the same key-to-label pairs and selected-key contract as
    // FlowChips.
    FlowChips(list, set, onChange)
}

// 每行 3 个 Chip，按行排列
@Composable
internal fun FlowChips(list: List<Pair<String, String>>, set: Set<String>, onChange: (String) -> Unit) {
    // chunked(3) splits 8 interests into rows of 3, 3 and 2, and 4 roles into 3 and 1. Chips have
    // no weight, so a short row does not stretch.
    val rows = list.chunked(3)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip shows the label v but reports the key k. Its on state comes from
                // whether the set holds k, so the selection is held only by the caller's state.
                row.forEach { (k, v) -> ToggleChip(v, set.contains(k)) { onChange(k) } }
            }
        }
    }
}

/** One chip of FlowChips (and of edit profile's ChipGroup): brand tint, border and bold text while on. */
@Composable
internal fun ToggleChip(v: String, on: Boolean, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple stays inside the pill. The padding comes after
    // clickable, so the whole pill, padding included, takes taps.
    Box(
        Modifier
            .clip(RoundedCornerShape(R_PILL))
            .background(if (on) brandSoft else surfaceMuted)
            .border(1.dp, if (on) brandYellow else stroke, RoundedCornerShape(R_PILL))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(
            v,
            color = if (on) amber else textSub,
            fontSize = 12.sp,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
        )
    }
}
