/*
 * Draws a grid of ten round shortcut tiles, each an icon above a label, in three rows of four,
 * four and two. The constructor takes one callback per destination plus a Context. Content is an
 * extension on ColumnScope, so it can only be called from inside a Column's content, for example
 * with(card) { Content() }. Tapping a tile runs its callback. Three tiles in the second row have
 * no destination yet and show a short Toast built from the stored context instead.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandSoft
import com.brirerex.app.ui.theme.textMain

/**
 * The context is used only by the three Toast lambdas; every other tile calls one of the injected
 * callbacks directly.
 */
class MeScreenCardContent(
    private val onOpenSettings: () -> Unit,
    private val onOpenAlbum: () -> Unit,
    private val onOpenPaywall: () -> Unit,
    private val onOpenInvite: () -> Unit,
    private val context: Context,
    private val onOpenVerify: () -> Unit,
    private val onOpenFeedback: () -> Unit,
    private val onOpenAgreement: () -> Unit
) {
    /**
     * The ColumnScope receiver is never used in the body; it only limits where Content may be
     * called, since the inner Column creates its own scope.
     */
    @Composable
    fun ColumnScope.Content() {
        // The three item lists are built inside composition without remember, so they are rebuilt
        // on every recomposition and always pick up the current callback properties.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
        ) {
            // 第一层：前 4 个
            val firstRowItems = listOf(
                Triple(Icons.Filled.Lock, "隐私设置", onOpenSettings),
                Triple(Icons.Filled.PhotoLibrary, "我的相册", onOpenAlbum),
                Triple(Icons.Filled.AccountBalanceWallet, "我的钱包", onOpenPaywall),
                Triple(Icons.Filled.Share, "推广赚钱", onOpenInvite)
            )
            // 第二层：接下来 4 个
            val secondRowItems = listOf(
                Triple(Icons.Filled.CardGiftcard, "礼物墙") { Toast.makeText(context, "礼物墙即将上线", Toast.LENGTH_SHORT).show() },
                Triple(Icons.Filled.Link, "羁绊空间") { Toast.makeText(context, "羁绊空间即将上线", Toast.LENGTH_SHORT).show() },
                Triple(Icons.Filled.VerifiedUser, "认证中心", onOpenVerify),
                Triple(Icons.Filled.Pets, "驭宠空间") { Toast.makeText(context, "驭宠空间即将上线", Toast.LENGTH_SHORT).show() }
            )
            // 第三层：最后 2 个
            val thirdRowItems = listOf(
                Triple(Icons.AutoMirrored.Filled.Comment, "问题反馈", onOpenFeedback),
                Triple(Icons.AutoMirrored.Filled.Article, "社区公约", onOpenAgreement)
            )

            // Rows are drawn top to bottom in list order; an item's row decides its position, so
            // moving a Triple between lists changes the grid.
            listOf(firstRowItems, secondRowItems, thirdRowItems).forEach { rowItems ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Each Triple is destructured into icon, label and click action.
                    rowItems.forEach { (icon, label, onClick) ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onClick() }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // clip is applied before background, so the brandSoft fill is
                                // painted as a 44dp circle; in the reverse order it would be
                                // square.
                                Box(
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(brandSoft),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The icon has no contentDescription, so the label Text inside
                                    // the same clickable Box is what names the tile.
                                    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = amber)
                                }
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(label, color = textMain, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
