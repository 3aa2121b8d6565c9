/*
 * Shows the profile statistics row inside a flat, full-width card for the Me screen's lazy list.
 * It takes MutableState holders rather than plain values and forwards them with both callbacks to
 * StatsRow.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.model.ProfileStats
import com.brirerex.app.data.model.V1Visit
import com.brirerex.app.ui.theme.cardSurface

/**
 * Passing the state holders instead of their values defers the reads to StatsRow.
 */
@Composable
internal fun LazyItemScope.MeScreenStatsCard(
    onOpenFollow: () -> Unit,
    onOpenVisits: () -> Unit,
    statsState: MutableState<ProfileStats?>,
    visitsState: MutableState<List<V1Visit>>
) {
    // StatsRow's result is a function value, which is invoked with the card's ColumnScope as its
    // receiver.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The row reads .value of both states, so a change to either recomposes it; stats may
        // still be null.
        StatsRow(onOpenFollow, onOpenVisits, statsState, visitsState).invoke(this)
    }
}
