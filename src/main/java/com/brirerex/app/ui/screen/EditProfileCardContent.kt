/*
 * Renders an editable card of matching preferences. Option lists are read from a V1Ref, and every
 * chip tap or text change is written straight into MutableState holders that the caller owns. The
 * caller therefore always holds the latest selections, and the save button only signals the caller
 * through a callback. Single-choice groups clear the selection when the chosen chip is tapped
 * again, while multi-choice groups toggle members of a set.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1Ref
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.textSub

// Card content of the "circle preferences" module; saving is delegated to the screen's saveCircle.
@Composable
internal fun ColumnScope.EditProfileCardContent(
    refState: MutableState<V1Ref>,
    roleTagsState: MutableState<Set<String>>,
    experienceLevelState: MutableState<String>,
    seekingState: MutableState<String>,
    purposeState: MutableState<String>,
    preferenceState: MutableState<String>,
    interestTagsState: MutableState<Set<String>>,
    fetishTagsState: MutableState<Set<String>>,
    rejectState: MutableState<Set<String>>,
    savingCircle: Boolean,
    onSaveCircle: () -> Unit,
) {
    // Delegated as val, so the card only reads option lists from the reference data and never
    // replaces it.
    val ref by refState
    // Each var delegate writes through to the caller's MutableState, so an assignment updates the
    // parent's state and recomposes its readers.
    var roleTags by roleTagsState
    var experienceLevel by experienceLevelState
    var seeking by seekingState
    var purpose by purposeState
    var preference by preferenceState
    var interestTags by interestTagsState
    var fetishTags by fetishTagsState
    var reject by rejectState

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
            SectionHeader("圈内偏好", "用于匹配，选得越具体越准")
            Spacer(Modifier.height(10.dp))
            Text("角色标签（单选）", color = textSub, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // The role set holds at most one id. Tapping a new id replaces the selection and
            // tapping the selected one empties it, e.g. {a} tap b gives {b}, then tap b gives {}.
            ChipGroup(ref.roleTags.map { it to ref.label(it) }, roleTags) { id ->
                roleTags = if (roleTags.contains(id)) emptySet() else setOf(id)
            }

            Spacer(Modifier.height(12.dp))
            Text("经验程度（单选）", color = textSub, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // A single String is wrapped in setOf so ChipGroup can mark it. Tapping the current
            // key resets the value to an empty string.
            ChipGroup(ref.experienceLevels.map { it.key to it.label }, setOf(experienceLevel)) { key ->
                experienceLevel = if (experienceLevel == key) "" else key
            }

            Spacer(Modifier.height(12.dp))
            // Each change replaces the whole text of its field.
            LabeledField("想找什么", seeking, "例如：长期稳定、先做朋友") { seeking = it }
            LabeledField("目的", purpose, "例如：陪伴 / 调教 / 学习交流") { purpose = it }
            LabeledField("偏好说明", preference, "例如：偏好轻度、注重沟通与事后照顾") { preference = it }

            Spacer(Modifier.height(10.dp))
            Text("兴趣标签（可多选）", color = textSub, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // All groups share one interestTags set, so an option listed in two groups toggles in
            // both at once.
            ref.interests().forEach { g ->
                Text(g.label, color = amber, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 6.dp))
                // Each option string serves as both its id and its label.
                ChipGroup(g.options.map { it to it }, interestTags) { opt ->
                    interestTags = if (interestTags.contains(opt)) interestTags - opt else interestTags + opt
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("恋物偏好（可多选）", color = textSub, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // This is a toggle: {x} tap y gives {x, y}, and then tap x gives {y}.
            ChipGroup(ref.fetishOptions.map { it to it }, fetishTags) { opt ->
                fetishTags = if (fetishTags.contains(opt)) fetishTags - opt else fetishTags + opt
            }

            Spacer(Modifier.height(12.dp))
            Text("拒绝项（可多选）", color = textSub, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Reject items use the same add-or-remove toggle as the fetish options.
            ChipGroup(ref.rejectOptions.map { it to it }, reject) { opt ->
                reject = if (reject.contains(opt)) reject - opt else reject + opt
            }

            Spacer(Modifier.height(14.dp))
            // The callback receives no values, because the current selections live only in the
            // caller's state holders.
            ModuleSaveButton("保存圈内偏好", savingCircle) {
                onSaveCircle()
            }
    }
}
