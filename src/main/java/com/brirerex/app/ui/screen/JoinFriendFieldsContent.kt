/*
 * Renders the optional profile fields of a join form as text inputs and single-choice chips,
 * writing every edit straight back into MutableState holders owned by the caller. Height, weight
 * and entry-time text is truncated on each keystroke, and age is filtered to digits. Each chip
 * group stores one picked string, where an empty string means nothing is picked.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.JoinFriendFieldsContent(
    cityState: MutableState<String>,
    heightState: MutableState<String>,
    weightState: MutableState<String>,
    ageState: MutableState<String>,
    entryYearState: MutableState<String>,
    roleTagState: MutableState<String>,
    expLevelState: MutableState<String>,
) {
    // City is the only text field here with no length cap.
    JoinInput(
        cityState.value,
        { cityState.value = it },
        "城市，例如：上海",
    )
    Spacer(modifier = Modifier.height(12.dp))
    JoinLabel("身高 / 体重 / 年龄 / 入圈时间（选填）")
    // take(16) truncates rather than rejects, so pasting 20 characters keeps the first 16.
    JoinInput(
        heightState.value,
        { heightState.value = it.take(16) },
        "身高，例如：170cm",
    )
    Spacer(modifier = Modifier.height(8.dp))
    JoinInput(
        weightState.value,
        { weightState.value = it.take(16) },
        "体重，例如：55kg",
    )
    Spacer(modifier = Modifier.height(8.dp))
    JoinInput(
        ageState.value,
        // Keep only digits, at most three of them
        { ageState.value = it.filter { c -> c.isDigit() }.take(3) },
        "年龄，18-99",
    )
    Spacer(modifier = Modifier.height(8.dp))
    JoinInput(
        entryYearState.value,
        { entryYearState.value = it.take(32) },
        "入圈时间，例如：2022 年 / 3 年",
    )
    Spacer(modifier = Modifier.height(12.dp))
    JoinLabel("角色标签（单选）")
    // While the state is blank, takeIf yields null and setOfNotNull gives an empty set, so no role
    // chip shows as selected.
    JoinChips(
        JOIN_ROLES,
        setOfNotNull(roleTagState.value.takeIf { it.isNotBlank() }),
        { picked ->
            // Picking the selected chip again clears the selection
            roleTagState.value = if (roleTagState.value == picked) "" else picked
        },
    )
    Spacer(modifier = Modifier.height(10.dp))
    JoinLabel("经验程度（单选）")
    // Same toggle rule as the role chips: tapping the current level stores an empty string.
    JoinChips(
        JOIN_LEVELS,
        setOfNotNull(expLevelState.value.takeIf { it.isNotBlank() }),
        { picked ->
            expLevelState.value = if (expLevelState.value == picked) "" else picked
        },
    )
}
