/*
 * Sends every join form field to the server as one map and reports the outcome in a toast. The
 * caller owns all of the state. This code only reads the fields and clears the saving flag after
 * the call returns.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.data.network.V1Call

/**
 * This is a suspend function, so it must be called from a coroutine. It reads each state's current
 * value once, when the body is built.
 */
internal suspend fun publishJoin(
    context: Context,
    onPublished: () -> Unit,
    city: MutableState<String>,
    roleTag: MutableState<String>,
    expLevel: MutableState<String>,
    selfIntro: MutableState<String>,
    seeking: MutableState<String>,
    interests: MutableState<Set<String>>,
    height: MutableState<String>,
    weight: MutableState<String>,
    age: MutableState<String>,
    entryYear: MutableState<String>,
    agreed: MutableState<Boolean>,
    agreementVersion: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // 构造入驻请求体
    val body = mapOf(
        "city" to city.value, "role_tag" to roleTag.value, "exp_level" to expLevel.value,
        "self_intro" to selfIntro.value, "seeking" to seeking.value, "interests" to interests.value.toList(),
        "height" to height.value, "weight" to weight.value, "age" to age.value, "entry_year" to entryYear.value,
        "agreed" to agreed.value, "agreement_version" to agreementVersion.value,
    )
    val r = V1Call.run { ApiProvider.apiV1.joinPublish(body) }
    // Saving is cleared before either branch runs, so the busy flag resets on both success and
    // failure.
    saving.value = false
    if (r.ok) {
        Toast.makeText(context, "资料已更新，动态已发布", Toast.LENGTH_SHORT).show()
        // The callback runs only on success, after the toast.
        onPublished()
    } else {
        // A fixed message is shown when the server's message is blank.
        Toast.makeText(context, r.msg.ifBlank { "发布失败，请稍后重试" }, Toast.LENGTH_SHORT).show()
    }
}
