/*
 * Asks the API to delete the post, broadcasts the deletion through AppBus only on success, and
 * shows a short toast for success, server refusal or any thrown error.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import com.brirerex.app.data.AppBus
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.network.ApiProvider

internal suspend fun deletePostFromCard(post: Post, cardContext: Context) {
    try {
        val resp = ApiProvider.api.deletePost(postId = post.id)
        if (resp.success) {
            AppBus.notifyDeleted()
            android.widget.Toast.makeText(cardContext, "已删除", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            // Falls back to a fixed failure text when the response carries no msg.
            android.widget.Toast.makeText(cardContext, resp.msg ?: "删除失败", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        android.widget.Toast.makeText(cardContext, "网络错误", android.widget.Toast.LENGTH_SHORT).show()
    }
}
