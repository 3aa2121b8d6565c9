/*
 * Places the profile card content in a lazy list as one full-width item. It holds eight navigation
 * callbacks and a Context, and passes them unchanged to MeScreenCardContent. That object's Content
 * then renders inside a Card.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brirerex.app.ui.theme.cardSurface

internal class MeCardItem(
    private val onOpenSettings: () -> Unit,
    private val onOpenAlbum: () -> Unit,
    private val onOpenPaywall: () -> Unit,
    private val onOpenInvite: () -> Unit,
    private val context: Context,
    private val onOpenVerify: () -> Unit,
    private val onOpenFeedback: () -> Unit,
    private val onOpenAgreement: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Zero corner radius gives square corners, and the background comes from the theme's
        // cardSurface.
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp), colors = CardDefaults.cardColors(containerColor = cardSurface)) {
            // A new MeScreenCardContent is built on every recomposition; with() brings it into
            // scope so its Content extension can run inside the Card.
            with(MeScreenCardContent(onOpenSettings = onOpenSettings, onOpenAlbum = onOpenAlbum, onOpenPaywall = onOpenPaywall, onOpenInvite = onOpenInvite, context = context, onOpenVerify = onOpenVerify, onOpenFeedback = onOpenFeedback, onOpenAgreement = onOpenAgreement)) { Content() }
        }
    }
}
