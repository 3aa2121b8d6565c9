/*
 * Renders one profile card inside a lazy list: a sideways row of attribute pills, an
 * interests-and-preferences block of wrapping tag pills, and an appearance-and-life grid of label
 * and value cells, then a divider. Each block is built from the arguments and personal's fields. A
 * block with nothing to show is skipped entirely, header and spacing included. Height and body
 * type can appear twice, once as pills and once as cells.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirerex.app.data.model.V1Personal
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/**
 * A LazyItemScope extension, so it can only be called from inside a lazy list item.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.UserProfileInfo(
    city: String, rolePosition: List<String>, level: String, personal: V1Personal,
    interestTags: List<String>, fetishTags: List<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardSurface)
            .padding(horizontal = SPACE_H, vertical = 12.dp)
    ) {
        // 基础属性胶囊：地区 / 身份 / 经验 / 身高 / 体型
        val attrs = buildList {
            // Pills come in this order: city, each role, level, height, body type. For example, a
            // set city, two roles, a blank level, a height and a blank body type give four pills.
            if (city.isNotBlank()) add(city)
            // Roles and the level are shown through positionCn and levelCn, not as raw values.
            rolePosition.forEach { add(positionCn(it)) }
            if (level.isNotBlank()) add(levelCn(level))
            // takeIf turns a blank value into null, so let adds nothing.
            personal["height"].takeIf { it.isNotBlank() }?.let { add(it) }
            personal["body_type"].takeIf { it.isNotBlank() }?.let { add(it) }
        }
        if (attrs.isNotEmpty()) {
            // A LazyRow scrolls sideways instead of wrapping, so a long set of pills stays on one
            // line.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(attrs) { attr -> TagPill(attr) }
            }
            // The gap is added only when pills exist, so no space is left otherwise.
            Spacer(Modifier.height(4.dp))
        }

        // —— 兴趣与偏好（分两条对齐）——
        if (interestTags.isNotEmpty() || fetishTags.isNotEmpty()) {
            // The section header appears when either list has tags; each list gets its own caption
            // and wrapping row only if it is non-empty.
            Text("兴趣与偏好", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            if (interestTags.isNotEmpty()) {
                Text("兴趣标签", color = textSub, fontSize = 11.sp)
                Spacer(Modifier.height(5.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) { interestTags.forEach { TagPill(it) } }
            }
            if (fetishTags.isNotEmpty()) {
                // This 10dp gap comes before the preference list even when no interest list
                // precedes it. With only preferences, the gap under the header is therefore 8 + 10
                // = 18dp.
                Spacer(Modifier.height(10.dp))
                Text("恋物偏好", color = textSub, fontSize = 11.sp)
                Spacer(Modifier.height(5.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) { fetishTags.forEach { TagPill(it) } }
            }
        }

        // 外貌与生活块：仅展示已有字段
        val appearanceKeys = listOf("height", "weight", "body_type", "education", "occupation", "marriage")
        // Keeps the order of appearanceKeys and drops blank values, so an empty profile renders no
        // header or spacing for this block.
        val filled = appearanceKeys.filter { personal[it].isNotBlank() }
        // The 12dp top gap is added only when at least one cell will follow.
        if (filled.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("外貌与生活", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // At most three 96dp cells per row, so a full row needs 3 × 96 + 2 × 8 = 304dp.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 3
            ) {
                // Each cell is 96dp wide on a muted rounded background and shows the label from
                // personalCn above the raw value.
                filled.forEach { k ->
                    Column(
                        modifier = Modifier
                            .width(96.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(surfaceMuted)
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        Text(personalCn(k), color = textSub, fontSize = 10.sp)
                        Text(personal[k], color = textMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    // Sits outside the Column, so the divider skips the card's background and padding and indents
    // by SPACE_H itself.
    ListDivider(indent = SPACE_H)
}
