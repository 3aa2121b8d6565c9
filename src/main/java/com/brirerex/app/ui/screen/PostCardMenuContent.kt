/*
 * Builds the overflow-menu items for a post card as a ColumnScope extension, so it has to be
 * called inside a menu column such as a DropdownMenu. The items shown depend on isMine: the author
 * gets share, copy and delete, while other users get share, copy, not-interested, report and
 * block. Every click first sets expanded to false to close the menu and then runs its action.
 * Delete removes nothing here; it only sets confirmDelete so the caller can show a confirmation
 * step.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brirerex.app.data.model.Post
import com.brirerex.app.util.ShareHelper

internal class PostCardMenuContent(
    private val isMine: Boolean,
    private val expanded: MutableState<Boolean>,
    private val cardContext: Context,
    private val post: Post,
    private val onCopy: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
    private val onNotInterested: () -> Unit,
    private val onReport: () -> Unit,
    private val onBlock: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        if (isMine) {
            // Each handler is remembered with the values it captures as keys, so a new lambda is
            // made only when one of those values changes.
            val share: () -> Unit = remember(expanded, cardContext, post) { { expanded.value = false; ShareHelper.sharePost(cardContext, post.content, post.id) } }
            DropdownMenuItem(text = { Text("分享") }, onClick = share)
            val copy: () -> Unit = remember(expanded, onCopy) { { expanded.value = false; onCopy() } }
            DropdownMenuItem(text = { Text("复制内容") }, onClick = copy)
            val delete: () -> Unit = remember(expanded, confirmDelete) { { expanded.value = false; confirmDelete.value = true } }
            DropdownMenuItem(text = { Text("删除") }, onClick = delete)
        } else {
            val share: () -> Unit = remember(expanded, cardContext, post) { { expanded.value = false; ShareHelper.sharePost(cardContext, post.content, post.id) } }
            DropdownMenuItem(text = { Text("分享") }, onClick = share)
            val copy: () -> Unit = remember(expanded, onCopy) { { expanded.value = false; onCopy() } }
            DropdownMenuItem(text = { Text("复制内容") }, onClick = copy)
            // In this branch every action after copy only hands off to a callback from the caller
            // and does no work of its own.
            val notInterested: () -> Unit = remember(expanded, onNotInterested) { { expanded.value = false; onNotInterested() } }
            DropdownMenuItem(text = { Text("不感兴趣") }, onClick = notInterested)
            val report: () -> Unit = remember(expanded, onReport) { { expanded.value = false; onReport() } }
            DropdownMenuItem(text = { Text("举报") }, onClick = report)
            val block: () -> Unit = remember(expanded, onBlock) { { expanded.value = false; onBlock() } }
            DropdownMenuItem(text = { Text("拉黑此人") }, onClick = block)
        }
    }
}
