/*
 * Renders the optional appearance-and-lifestyle section of the profile editor and saves it. Field
 * keys, labels and option lists come from refState. Current values and hidden flags come from
 * personalState, and every edit replaces personalState with a new V1Personal. The save button
 * shows savingPersonalState as its busy state and passes the shared states to savePersonal, which
 * also receives scoreState.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1Personal
import com.brirerex.app.data.model.V1Ref
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.lightDivider
import com.brirerex.app.ui.theme.R_INPUT
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the states that the section shares with its caller; because rendering happens in an invoke
 * operator, an instance is called like a composable function.
 */
internal class EditProfileColumnContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val refState: MutableState<V1Ref>,
    private val personalState: MutableState<V1Personal>,
    private val savingPersonalState: MutableState<Boolean>,
    private val scoreState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(colScope: ColumnScope) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader("外貌与生活", "选填 · 可逐项设置谁可以看")
        Spacer(Modifier.height(10.dp))
        Text(
            "默认所有人可见；设为隐藏后不出现在他人资料页、发现卡片，也不参与匹配计算。",
            color = textSub,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(10.dp))
        // These snapshots serve rendering only; the callbacks below reread personalState.value, so
        // each edit builds on the latest value rather than on this composition's copy.
        val refLocal = refState.value
        val p = personalState.value
        // Each key yields one input, one visibility row and possibly a divider; an empty field
        // list leaves just the header text and the save button.
        refLocal.personalFields.forEach { key ->
            val label = refLocal.personalLabel(key)
            // A key absent from personalOptions maps to an empty list, which picks the free-text
            // field instead of chips.
            val opts = refLocal.personalOptions[key].orEmpty()
            Text(
                if (opts.isNotEmpty()) "$label（单选）" else label,
                color = textSub,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(6.dp))
            // Each option is both stored value and display text, and the selected set is built
            // from the single stored value.
            if (opts.isNotEmpty()) {
                // Selecting the current option again clears it
                ChipGroup(opts.map { it to it }, setOf(p[key]), onToggle = { v ->
                    val cur = personalState.value[key]
                    personalState.value = personalState.value.set(key, if (cur == v) "" else v)
                })
            } else {
                // Input is cut to 30 characters before storing, so a pasted 40-character string
                // keeps its first 30; the key serves as placeholder.
                OutlinedTextField(
                    value = p[key],
                    onValueChange = {
                        personalState.value =
                            personalState.value.set(key, it.take(30))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(key) },
                    singleLine = true,
                    shape = RoundedCornerShape(R_INPUT),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textMain,
                        unfocusedTextColor = textMain,
                        cursorColor = brandYellow,
                        focusedBorderColor = brandYellow,
                        unfocusedBorderColor = stroke,
                        focusedContainerColor = cardSurface,
                        unfocusedContainerColor = cardSurface
                    )
                )
            }
            // The row speaks of visibility while V1Personal stores hidden, so both directions
            // invert: switching a field to visible (v = true) stores withHidden(key, false).
            val hidden = p.hidden(key)
            VisibilityRow(
                label = label,
                visibleToOthers = !hidden,
                onToggle = { v -> personalState.value = personalState.value.withHidden(key, !v) }
            )
            // For fields [a, b, c] dividers follow a and b only; keys are compared, so any entry
            // equal to the last key gets none.
            if (key != refLocal.personalFields.lastOrNull()) {
                 HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = lightDivider)
            }
        }

        Spacer(Modifier.height(14.dp))
        // The click passes the state objects themselves, not this composition's snapshots, so
        // savePersonal sees current values.
        ModuleSaveButton("保存外貌与生活", savingPersonalState.value, {
            savePersonal(scope, savingPersonalState, context, personalState, scoreState)
        })
    }
    }
}
