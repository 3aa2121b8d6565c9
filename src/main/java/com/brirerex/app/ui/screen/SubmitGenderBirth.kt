/*
 * Saves gender and birth data through a primary request with a fallback form, then updates screen
 * state.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.V1Call

internal suspend fun submitGenderBirth(
    age: Int?,
    gender: MutableState<String>,
    genderOther: MutableState<String>,
    loading: MutableState<Boolean>,
    step: MutableIntState,
    error: MutableState<String>,
) {
    // A missing age is sent as 0 in both requests.
    val r =
        V1Call.runWithFallback(
            { saveGenderBirth(age ?: 0, gender, genderOther) },
            { saveGenderBirthViaGet(age ?: 0, gender, genderOther) },
        )

    // Loading clears on either outcome; failure shows the server message, or a fixed retry message
    // when that is blank.
    loading.value = false
    if (r.ok) step.intValue = 2 else error.value = r.msg.ifBlank { "保存失败，请重试" }
}
