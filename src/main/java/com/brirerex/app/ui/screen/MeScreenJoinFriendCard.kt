/*
 * Renders a flat, full-width card in the Me screen's lazy list that passes any tap to the caller's
 * onOpenJoinFriend callback and leaves the card's body to MeScreenJoinFriendCardContent.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirerex.app.ui.theme.cardSurface

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.MeScreenJoinFriendCard(
    onOpenJoinFriend: () -> Unit
) {
    // The click handler sits on the Card's modifier, so a tap anywhere on the content opens the
    // join-friend flow.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenJoinFriend),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        MeScreenJoinFriendCardContent()
    }
}
