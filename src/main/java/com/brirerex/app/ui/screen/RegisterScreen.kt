/*
 * Runs a four-step sign-up and onboarding flow inside one Compose screen. RegisterScreen owns all
 * of its state through remember and passes the MutableState objects to suspend helpers such as
 * submitRegister, submitGenderBirth and saveRoles. These helpers write their results back into the
 * same states. The value of step picks which card body is drawn, so a helper moves the flow
 * forward by setting step. Each button clears error and sets loading to true before it launches a
 * helper on the screen's coroutine scope. saveRoles and the failure path of finish clear loading
 * again.
 */
package com.brirerex.app.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.data.model.V1PaywallInfo
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.component.GradientButton
import com.brirerex.app.ui.component.PillField
import com.brirerex.app.ui.theme.FS_NOTE
import com.brirerex.app.ui.theme.FS_SMALL
import com.brirerex.app.ui.theme.FS_SUB
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Saves the picked role tags, then tries to sync a derived role position, and moves to step 3 on
 * success. It resets loading on both outcomes, so it pairs with callers that set loading to true
 * before launching it.
 */
internal suspend fun saveRoles(
    rolePickedState: MutableState<Set<String>>,
    loadingState: MutableState<Boolean>,
    stepState: MutableIntState,
    errorState: MutableState<String>,
) {
    val rolePicked by rolePickedState
    var loading by loadingState
    var step by stepState
    var error by errorState
    // Sorting sends the same order whatever order the tags were tapped in: picking sub and then
    // dom is sent as ["dom", "sub"].
    val roles = rolePicked.sorted()
    val resp = V1Call.runWithFallback(
        { saveRoleTags(roles) },
        { saveRoleTagsViaGet(roles) },
    )
    // Cleared before the ok check so the button stops spinning on failure as well as on success.
    loading = false
    // On failure the flow stays on step 2 and shows the server message, or a fixed text when msg
    // is blank.
    if (!resp.ok) {
        error = resp.msg.ifBlank { "保存失败，请重试" }
        return
    }
    // 尝试同步偏好
    runCatching {
        // Only dom, sub and switch map to position values and any other tag is dropped, so ["dom",
        // "x"] becomes ["dominant"]. runCatching swallows any exception from this block, so a
        // failed sync never stops the step change below.
        val prefs = roles.mapNotNull { r ->
            when (r) {
                "dom" -> "dominant"
                "sub" -> "submissive"
                "switch" -> "switch"
                else -> null
            }
        }
        // With no mappable tag the position call is skipped, and its result is ignored in either
        // case.
        if (prefs.isNotEmpty()) {
            V1Call.run { saveRolePosition(prefs) }
        }
    }
    // Reached whenever the role save succeeded, whatever happened to the position sync.
    step = 3
}

/**
 * 注册与引导：0 账号 → 1 性别与年龄 → 2 角色 → 3 完成（开通会员或先逛逛）。
 * 需要补完引导的老用户以 startStep 从其所在步骤继续；onDone(true) 表示选了开通会员。
 */
@Composable
fun RegisterScreen(startStep: Int = 0, onBack: () -> Unit = {}, onDone: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starting at startStep lets the flow resume partway through. The header counter and the when
    // below both read this value.
    val step = remember { mutableIntStateOf(startStep) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val avatarStyle = remember { mutableStateOf<String?>(null) }
    val agreed = remember { mutableStateOf(false) }
    // Seconds left before another code can be requested. The effect below counts it down from
    // whatever value it is set to.
    val countdown = remember { mutableIntStateOf(0) }
    val sendingCode = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf<String?>(null) }
    val tip = remember { mutableStateOf<String?>(null) }
    val gender = remember { mutableStateOf("") }
    val genderOther = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val rolePicked = remember { mutableStateOf(setOf<String>()) }
    val roleOptions = remember { mutableStateOf(listOf<String>()) }
    val roleLabels = remember { mutableStateOf(mapOf<String, String>()) }

    // Keyed on the value itself, so each decrement restarts the effect. Starting from 60, it ticks
    // once per second and stops when it reaches 0, about 60 seconds later.
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }
    // Runs on every step change, so an error from one step never carries over to the next. Role
    // options are fetched again each time step 2 is entered.
    LaunchedEffect(step.intValue) {
        error.value = ""
        if (step.intValue == 2) loadRoleOptions(roleOptions, roleLabels)
    }
    // System back is handled here only on step 0, which matches the header back icon that is drawn
    // only there.
    BackHandler(step.intValue == 0) { onBack() }

    // Shared by both actions on the last step. On failure the callback shows the message and
    // clears loading. On success loading stays true and onDone receives openVip.
    fun finish(openVip: Boolean) {
        error.value = ""; loading.value = true
        scope.launch {
            finishOnboarding({ error.value = it; loading.value = false }, { onDone(openVip) })
        }
    }

    Column(Modifier.fillMaxSize().background(pageBg).imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (step.intValue == 0) Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp).clickable { onBack() }, tint = textMain)
            Spacer(Modifier.weight(1f))
            // Steps are zero-based, so step 0 shows "1 / 4" and step 3 shows "4 / 4".
            Text("${step.intValue + 1} / 4", color = textSub, fontSize = FS_SMALL)
        }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(cardSurface).padding(horizontal = 16.dp, vertical = 18.dp)) {
            // Any value other than 0, 1 or 2 draws the completion card.
            when (step.intValue) {
                0 -> {
                    // A blank error is passed as null. The submit lambda gets phone, code,
                    // nickname and avatar, and sends a null nickname as an empty string and a null
                    // avatar as "boy".
                    AccountStepContent(
                        phone, code, nickname, avatarStyle, agreed, countdown, sendingCode, localError, tip,
                        error.value.ifBlank { null }, loading.value, scope,
                    ) { p, c, n, a ->
                        error.value = ""; loading.value = true
                        scope.launch { submitRegister(p, c, n.orEmpty(), a ?: "boy", context, step, error, loading) }
                    }
                    Spacer(Modifier.height(14.dp))
                    // 协议勾选
                    Row(Modifier.clickable { agreed.value = !agreed.value }, verticalAlignment = Alignment.CenterVertically) {
                        // The enclosing row toggles agreed on a tap anywhere, the text included.
                        // The same agreed state is also handed to AccountStepContent.
                        Box(
                            Modifier.size(18.dp).clip(CircleShape).background(if (agreed.value) brandYellow else surfaceMuted),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (agreed.value) Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = Color(0xFF1A1A1A))
                        }
                        Spacer(Modifier.width(8.dp))
                        Text("我已阅读并同意《用户协议》与《隐私政策》", color = textSub, fontSize = 11.5.sp)
                    }
                }
                1 -> {
                    Text("性别与年龄", color = textMain, fontSize = FS_SUB, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        listOf("male" to "男", "female" to "女", "other" to "其他").forEach { (k, v) ->
                            OptionChip(v, gender.value == k, modifier = Modifier.weight(1f)) { gender.value = k }
                        }
                    }
                    // The free-text field appears only for "other", but its text is kept when
                    // another gender is picked, and the state is always passed to
                    // submitGenderBirth.
                    if (gender.value == "other") {
                        Spacer(Modifier.height(10.dp))
                        // Input over 12 characters is rejected rather than cut, so pasting a
                        // longer text leaves the field unchanged.
                        PillField(genderOther.value, { if (it.length <= 12) genderOther.value = it }, "填写你的性别", modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(10.dp))
                    // Limited to three characters. The number keyboard alone does not block
                    // non-digits, so the toIntOrNull check below does the validating: "abc" fails
                    // and "25" passes.
                    PillField(age.value, { if (it.length <= 3) age.value = it }, "年龄", modifier = Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
                    StepError(error.value)
                    Spacer(Modifier.height(16.dp))
                    GradientButton("下一步", onClick = {
                        when {
                            // Gender is checked before age, so only one message shows at a time.
                            gender.value.isBlank() -> error.value = "请选择性别"
                            age.value.toIntOrNull() == null -> error.value = "请填写年龄"
                            else -> {
                                error.value = ""; loading.value = true
                                // Validation has already passed, so toIntOrNull here yields the
                                // same non-null value.
                                scope.launch { submitGenderBirth(age.value.toIntOrNull(), gender, genderOther, loading, step, error) }
                            }
                        }
                    }, enabled = !loading.value, loading = loading.value)
                }
                2 -> {
                    Text("你的角色（可多选）", color = textMain, fontSize = FS_SUB, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Options are filled by loadRoleOptions, and a key with no label is shown
                        // as the raw key.
                        roleOptions.value.forEach { k ->
                            OptionChip(roleLabels.value[k] ?: k, k in rolePicked.value, modifier = Modifier.weight(1f)) {
                                // Each tap builds a new immutable set with the key added or
                                // removed, which gives Compose a new value to observe.
                                rolePicked.value = if (k in rolePicked.value) rolePicked.value - k else rolePicked.value + k
                            }
                        }
                    }
                    StepError(error.value)
                    Spacer(Modifier.height(16.dp))
                    // An empty selection is stopped here, so saveRoles never sends an empty list.
                    GradientButton("下一步", onClick = {
                        if (rolePicked.value.isEmpty()) error.value = "请至少选择一个角色"
                        else {
                            error.value = ""; loading.value = true
                            scope.launch { saveRoles(rolePicked, loading, step, error) }
                        }
                    }, enabled = !loading.value, loading = loading.value)
                }
                else -> {
                    Text("资料已完成", color = textMain, fontSize = FS_SUB, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("开通会员，解锁全部功能", color = textSub, fontSize = FS_SMALL)
                    StepError(error.value)
                    Spacer(Modifier.height(16.dp))
                    GradientButton("开通会员", onClick = { finish(true) }, enabled = !loading.value, loading = loading.value)
                    Spacer(Modifier.height(10.dp))
                    // The skip row is disabled while loading, like the button above it, so a
                    // second finish call cannot start while one is pending. It passes a default
                    // V1PaywallInfo for its text.
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !loading.value) { finish(false) }.padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) { PaywallGiveupText(V1PaywallInfo()) }
                }
            }
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Draws nothing when the message is blank, not even the spacer, so steps with no error keep their
 * normal spacing.
 */
@Composable
private fun StepError(error: String) {
    if (error.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(error, color = dangerRed, fontSize = FS_NOTE)
    }
}

/** 单选/多选胶囊（与加好友页的 Chip 同款样式）。 */
@Composable
internal fun OptionChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier is applied first, so its weight covers the whole chip. Padding comes
    // after clickable, so the padded area is tappable too.
    Box(
        modifier
            .clip(RoundedCornerShape(R_PILL))
            .background(if (selected) brandSoft else surfaceMuted)
            .border(1.dp, if (selected) brandYellow else stroke, RoundedCornerShape(R_PILL))
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) amber else textSub, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}
