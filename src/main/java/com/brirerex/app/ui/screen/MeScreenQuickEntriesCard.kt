/*
 * Wraps the quick-entry icon row in a flat, full-width card for the Me screen's lazy list. The
 * Context and the three callbacks go straight through to MeScreenQuickEntriesRow unchanged, and no
 * state is held here.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp
import com.brirerex.app.ui.theme.cardSurface

@Composable
internal fun LazyItemScope.MeScreenQuickEntriesCard(
    context: Context,
    onOpenMessage: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenVisits: () -> Unit
) {
    // The card itself is not clickable. Each entry in the row handles its own tap, so a tap
    // between entries does nothing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // Card's content lambda runs in ColumnScope, which is the receiver MeScreenQuickEntriesRow
        // requires.
        MeScreenQuickEntriesRow(
            context = context,
            onOpenMessage = onOpenMessage,
            onOpenFavorites = onOpenFavorites,
            onOpenVisits = onOpenVisits
        )
    }
}
