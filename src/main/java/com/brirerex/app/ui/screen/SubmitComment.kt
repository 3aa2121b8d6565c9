/*
 * Sends a comment and reports the outcome through the snackbar. On success it clears the input,
 * hides the emoji panel and reloads the post detail using the screen's own state holders.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.brirerex.app.data.model.Comment
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.network.ApiProvider

import kotlinx.coroutines.CoroutineScope

// 发送评论请求，成功后清空输入、收起表情面板并刷新详情
internal suspend fun submitComment(
    postId: Int, text: String, snackbar: SnackbarHostState,
    input: MutableState<String>, showEmoji: MutableState<Boolean>,
    scope: CoroutineScope, loading: MutableState<Boolean>,
    error: MutableState<String?>, post: MutableState<Post?>,
    comments: MutableState<List<Comment>>, followed: MutableState<Boolean>,
    sending: MutableState<Boolean>
) {
    try {
        val resp = ApiProvider.api.comment(postId = postId, comment = text)
        if (!resp.success) snackbar.showSnackbar(resp.msg ?: "评论失败")
        else { input.value = ""; showEmoji.value = false; snackbar.showSnackbar("评论成功")
            // The reload receives the loading, error, post, comments and follow-status holders
            // that the screen renders from.
            reloadPostDetail(scope, loading, error, postId, post, comments, followed)
        }
    } catch (e: Exception) { snackbar.showSnackbar(e.message ?: "网络错误") }
    // This runs after success, failure or a caught exception. It runs only once the snackbar call
    // has returned, so the sending flag stays set until then.
    sending.value = false
}
