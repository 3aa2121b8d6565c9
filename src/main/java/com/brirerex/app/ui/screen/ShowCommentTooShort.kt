/*
 * Shows the minimum-length warning for comments on the given snackbar.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.SnackbarHostState

// “评论至少 6 个字”提示
internal suspend fun showCommentTooShort(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("评论至少 6 个字")
}
