/*
 * Renders the basic-profile editing section: a nickname field, a single-choice gender group, an
 * age field, a city field and a save button. Each input reads from and writes straight into a
 * MutableState that the caller owns, so every edit triggers recomposition here and stays visible
 * to the caller. Pressing save hands those same state holders, the coroutine scope, the context
 * and the saving flag to saveBasic.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.R_INPUT
import com.brirerex.app.ui.theme.stroke
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content. Its own
 * children are laid out in the inner padded Column.
 */
@Composable
internal fun ColumnScope.EditProfileBasicContent(
    scope: CoroutineScope,
    savingBasic: MutableState<Boolean>,
    nickname: MutableState<String>,
    gender: MutableState<String>,
    age: MutableState<Int>,
    city: MutableState<String>,
    context: Context,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionHeader("基础资料", "昵称 / 性别 / 年龄 / 所在地")
        Spacer(Modifier.height(10.dp))

        // Each keystroke is stored unchanged. The 2-16 length in the placeholder is not checked at
        // this point.
        EditLine(
            label = "昵称",
            value = nickname.value,
            placeholder = "输入昵称（2-16 字）",
            onValueChange = { nickname.value = it },
        )

        Spacer(Modifier.height(10.dp))
        Text("性别（单选）", color = textSub, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // Acts as a single choice that can be deselected. The selected set always holds just the
        // current gender, and tapping the chosen key again clears it to an empty string, which
        // matches no option. For example, with "男" chosen, tapping "男" gives "" and then tapping
        // "女" gives "女". Each key is the same string as its label.
        ChipGroup(
            options = listOf("男" to "男", "女" to "女", "不限" to "不限"),
            selected = setOf(gender.value),
            onToggle = { key -> gender.value = if (gender.value == key) "" else key },
        )
        Spacer(Modifier.height(10.dp))
        Text("年龄", color = textSub, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // An age of 0 means unset and shows as an empty field. Input keeps only digits and is
        // clamped to 0..99, so typing "12a3" stores 99, typing "a" stores 0 and a digit string too
        // long for an Int (a pasted phone number) stores 99.
        OutlinedTextField(
            value = if (age.value <= 0) "" else age.value.toString(),
            onValueChange = { s ->
                val digits = s.filter { it.isDigit() }
                val n = if (digits.isBlank()) 0 else digits.toIntOrNull() ?: 99
                age.value = n.coerceIn(0, 99)
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("输入年龄", color = textSub) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(R_INPUT),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textMain,
                unfocusedTextColor = textMain,
                focusedContainerColor = cardSurface,
                unfocusedContainerColor = cardSurface,
                focusedBorderColor = brandYellow,
                unfocusedBorderColor = stroke,
                cursorColor = brandYellow,
            ),
        )

        Spacer(Modifier.height(10.dp))
        // Free text like the nickname, stored with no trimming or validation before it reaches
        // saveBasic.
        EditLine(
            label = "所在地",
            value = city.value,
            placeholder = "如 上海市",
            onValueChange = { city.value = it },
        )

        Spacer(Modifier.height(14.dp))
        // The lambda passes the state holders rather than their values, so saveBasic reads
        // whatever the fields hold at the moment of the press. The button is also given the
        // current savingBasic value.
        ModuleSaveButton("保存基础资料", savingBasic.value) { saveBasic(scope, savingBasic, context, nickname, gender, age, city) }
    }
}
