/*
 * Draws a row of four evenly spaced counters read from two state holders. Following, followers and
 * likes come from the nullable stats, and the visitor count comes from the visits list. Reading
 * each state's value during composition makes the row recompose when either one changes.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.model.ProfileStats
import com.brirerex.app.data.model.V1Visit

internal class StatsRow(
    private val onOpenFollow: () -> Unit,
    private val onOpenVisits: () -> Unit,
    private val statsState: MutableState<ProfileStats?>,
    private val visitsState: MutableState<List<V1Visit>>,
) {
    /**
     * A null stats value shows all three stats counters as 0. The visitor count is the list
     * length, so three visits show 3. Following and followers both call onOpenFollow, and likes
     * passes no click handler.
     */
    @Composable
    fun invoke(cardScope: ColumnScope) { Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) { StatItem(value = (statsState.value?.following ?: 0).toString(), label = "关注", onClick = onOpenFollow); StatItem(value = (statsState.value?.followers ?: 0).toString(), label = "粉丝", onClick = onOpenFollow); StatItem(value = (statsState.value?.likes ?: 0).toString(), label = "获赞"); StatItem(value = visitsState.value.size.toString(), label = "访客", onClick = onOpenVisits) } }
}
