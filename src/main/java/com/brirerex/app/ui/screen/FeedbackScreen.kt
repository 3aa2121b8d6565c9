/*
 * Shows a feedback form above the user's own past feedback entries, including any platform reply,
 * in one scrolling column. Local remembered state holds the form fields, a submitting flag, the
 * fetched list and a reload counter. The list is fetched in an effect keyed on that counter. A
 * successful submit resets the form and bumps the counter, so the list is fetched again and picks
 * up the new entry. FbInput draws both text fields as a plain text field with a placeholder laid
 * over it.
 */
package com.brirerex.app.ui.screen

import android.widget.Toast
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
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1Feedback
import com.brirerex.app.data.network.V1Call
import com.brirerex.app.ui.theme.Amber
import com.brirerex.app.ui.theme.BrandSoft
import com.brirerex.app.ui.theme.BrandYellow
import com.brirerex.app.ui.theme.CardSurface
import com.brirerex.app.ui.theme.PageBg
import com.brirerex.app.ui.theme.R_CARD
import com.brirerex.app.ui.theme.R_INPUT
import com.brirerex.app.ui.theme.R_PILL
import com.brirerex.app.ui.theme.Stroke
import com.brirerex.app.ui.theme.SurfaceMuted
import com.brirerex.app.ui.theme.TextMain
import com.brirerex.app.ui.theme.TextSub
import kotlinx.coroutines.launch

/**
 * 问题反馈页：提交反馈，下方列出用户自己的反馈记录（含平台回复）。
 */
@Composable
fun FeedbackScreen(onBack: () -> Unit = {}) {
    // The context is captured here so the click handler and the submit coroutine can show toasts.
    val ctx = LocalContext.current
    // Submissions run in this scope, which is cancelled when the screen leaves composition, so an
    // in-flight submit stops with it.
    val scope = rememberCoroutineScope()

    // Holds one of the pill keys, "bug" or "suggest", and goes back to "bug" after a successful
    // submit.
    var type by remember { mutableStateOf("bug") }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // Stays empty until a load succeeds. A failed load keeps whatever list was shown before.
    var list by remember { mutableStateOf<List<V1Feedback>>(emptyList()) }
    // This counter exists only to key the loading effect. Each increment, for example from 0 to 1
    // after the first submit, restarts the fetch.
    var reload by remember { mutableStateOf(0) }

    // Runs on entry and again on every reload change. If the key changes during a fetch, that
    // fetch is cancelled and a new one starts.
    LaunchedEffect(reload) {
        val r = V1Call.run { FeedbackListRequest().load() }
        // Null data or a null list becomes an empty list, which shows the empty-state card.
        if (r.ok) list = r.data?.list ?: emptyList()
    }

    // The whole page scrolls as one column, so every feedback entry below is composed eagerly with
    // forEach.
    Column(Modifier.fillMaxSize().background(PageBg).verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().background(CardSurface).padding(horizontal = 12.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp).clickable { onBack() }, tint = TextMain)
            Spacer(Modifier.width(12.dp))
            Text("问题反馈", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(R_INPUT)).background(BrandSoft).padding(12.dp)) {
                Text("遇到 bug、功能不好用，或有想加的功能，都可以在这里告诉我们。每条反馈都会进入后台处理清单。", color = Amber, fontSize = 12.sp, lineHeight = 19.sp)
            }
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(R_CARD)).background(CardSurface).padding(14.dp)) {
                Text("提交反馈", color = Amber, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text("反馈类型（单选）", color = TextSub, fontSize = 11.5.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each pair maps the value that is sent to its visible label. Tapping a pill
                    // sets type, so exactly one pill is highlighted.
                    listOf("bug" to "遇到的问题", "suggest" to "功能建议").forEach { (value, label) ->
                        val sel = type == value
                        Box(
                            Modifier.clip(RoundedCornerShape(R_PILL))
                                .background(if (sel) BrandSoft else SurfaceMuted)
                                .border(1.dp, if (sel) BrandYellow else Stroke, RoundedCornerShape(R_PILL))
                                .clickable { type = value }.padding(horizontal = 14.dp, vertical = 7.dp),
                        ) { Text(label, color = if (sel) Amber else TextSub, fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal) }
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text("问题描述（必填，至少 5 个字）", color = TextSub, fontSize = 11.5.sp)
                Spacer(Modifier.height(7.dp))
                // An edit that would make the text longer than 2000 characters is dropped whole,
                // so an oversized paste is ignored rather than cut.
                FbInput(content, { if (it.length <= 2000) content = it }, "在哪个页面、做了什么、期望是什么结果……", minLines = 5)
                // The counter shows the raw length, so surrounding spaces count here but not in
                // the minimum-length check.
                Text("${content.length} / 2000", color = TextSub, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                Spacer(Modifier.height(12.dp))
                Text("联系方式（选填）", color = TextSub, fontSize = 11.5.sp)
                Spacer(Modifier.height(7.dp))
                // Uses the same drop-the-edit rule as the description, with a 120-character limit.
                FbInput(contact, { if (it.length <= 120) contact = it }, "手机 / 微信 / 邮箱，方便我们回复")
                Spacer(Modifier.height(16.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(R_INPUT))
                        .background(if (submitting) BrandYellow.copy(0.55f) else BrandYellow)
                        .clickable(enabled = !submitting) {
                            // The check uses the trimmed text, so "  abc  " counts as 3 characters
                            // and is rejected. It returns before submitting is set, so the button
                            // stays enabled.
                            if (content.trim().length < 5) { Toast.makeText(ctx, "请至少填写 5 个字", Toast.LENGTH_SHORT).show(); return@clickable }
                            // Set before launching so the recomposed button has clickable
                            // disabled, which blocks a second submit while this one runs.
                            submitting = true
                            scope.launch {
                                // The fields are trimmed when the coroutine runs, and each is
                                // wrapped in a fresh state holder, the form the request
                                // constructor takes.
                                val r = V1Call.run { FeedbackSubmitRequest(mutableStateOf(type), mutableStateOf(content.trim()), mutableStateOf(contact.trim())).submit() }
                                // On success the form returns to its defaults, and reload is
                                // incremented so the list is fetched again.
                                if (r.ok) { Toast.makeText(ctx, "感谢反馈，已记录", Toast.LENGTH_SHORT).show(); content = ""; contact = ""; type = "bug"; reload++ }
                                else Toast.makeText(ctx, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show()
                                // Cleared after either outcome so the button becomes usable again.
                                submitting = false
                            }
                        }.padding(vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(if (submitting) "提交中…" else "提交反馈", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            }

            Spacer(Modifier.height(14.dp))
            Text("我的反馈", color = TextSub, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            // Also shown while the first load is pending or if it failed, since the list starts
            // empty.
            if (list.isEmpty()) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(R_CARD)).background(CardSurface).padding(20.dp), contentAlignment = Alignment.Center) {
                    Text("还没有提交过反馈", color = TextSub, fontSize = 12.sp)
                }
            } else {
                list.forEach { f ->
                    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(R_CARD)).background(CardSurface).padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(f.typeLabel, color = Amber, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Text(f.statusLabel, color = TextSub, fontSize = 11.5.sp)
                            Spacer(Modifier.weight(1f))
                            // The first 16 characters of an ISO-style timestamp, yyyy-MM-ddTHH:mm,
                            // become yyyy-MM-dd HH:mm. A null value shows nothing.
                            Text((f.createdAt?.take(16)?.replace('T', ' ')) ?: "", color = TextSub, fontSize = 10.5.sp)
                        }
                        Spacer(Modifier.height(7.dp))
                        Text(f.content, color = TextMain, fontSize = 12.5.sp, lineHeight = 19.sp)
                        // The reply line appears only when the note is neither null nor blank.
                        if (!f.adminNote.isNullOrBlank()) {
                            Spacer(Modifier.height(7.dp))
                            Text("平台回复：" + f.adminNote, color = Amber, fontSize = 11.5.sp, lineHeight = 18.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * Draws a borderless text field inside a muted rounded box. The placeholder is stacked in the same
 * box and shown only while the value is empty.
 */
@Composable
private fun FbInput(value: String, onChange: (String) -> Unit, placeholder: String, minLines: Int = 1) {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(R_INPUT)).background(SurfaceMuted).padding(horizontal = 12.dp, vertical = 11.dp)) {
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = (minLines * 22).dp),
            textStyle = TextStyle(color = TextMain, fontSize = 13.5.sp, lineHeight = 22.sp),
            singleLine = minLines == 1,
            cursorBrush = SolidColor(Amber),
        )
        // Drawn after the text field, so it sits over the field's start, and it disappears as soon
        // as the first character is typed.
        if (value.isEmpty()) Text(placeholder, color = Color(0xFF9AA0AA), fontSize = 12.5.sp)
    }
}
