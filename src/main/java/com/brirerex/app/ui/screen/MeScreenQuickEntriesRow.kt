/*
 * Lays out five labelled icon entries side by side and maps each tap to a caller-supplied
 * callback, or to a short Toast. Two of the five entries share onOpenMessage. The favorites and
 * visits entries each have their own callback. The Context is used only to build the Toast.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver restricts callers to column-like parents, such as the Card content in
 * MeScreenQuickEntriesCard.
 */
@Composable
internal fun ColumnScope.MeScreenQuickEntriesRow(
    context: Context,
    onOpenMessage: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenVisits: () -> Unit
) {
    // SpaceEvenly puts equal gaps before, between and after the five entries. Top alignment keeps
    // the icons level even if the labels wrap to different heights.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        QuickEntry(
            icon = Icons.AutoMirrored.Filled.Article,
            label = "帖子",
            // The user's own posts are listed further down this screen, so only a hint is shown
            onClick = { Toast.makeText(context, "我的动态见下方", Toast.LENGTH_SHORT).show() }
        )
        // This entry and the thumbs-up entry below both call onOpenMessage, so they open the same
        // destination.
        QuickEntry(
            icon = Icons.AutoMirrored.Filled.Comment,
            label = "评论",
            onClick = onOpenMessage
        )
        QuickEntry(
            icon = Icons.Filled.Star,
            label = "收藏",
            onClick = onOpenFavorites
        )
        QuickEntry(
            icon = Icons.Filled.ThumbUp,
            label = "赞过",
            onClick = onOpenMessage
        )
        // Visit history opens through onOpenVisits, which the caller supplies separately from the
        // favorites callback.
        QuickEntry(
            icon = Icons.Filled.Visibility,
            label = "看过",
            onClick = onOpenVisits
        )
    }
}
