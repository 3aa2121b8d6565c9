/*
 * Asks the API to flip whether the user follows an author, stores the returned state in followed
 * and shows a toast, clearing followBusy on both the failure and success paths.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.brirerex.app.data.network.ApiProvider

internal suspend fun toggleFollow(
    authorId: Int,
    cardContext: Context,
    followed: MutableState<Boolean>,
    followBusy: MutableState<Boolean>,
) {
    val resp = try {
        ApiProvider.api.followToggle(userId = authorId)
    } catch (_: Exception) { followBusy.value = false; return }
    try {
        // followed changes only when the response reports success and carries data.
        if (resp.success && resp.data != null) { followed.value = resp.data.following; Toast.makeText(cardContext, if (followed.value) "已关注" else "已取消关注", Toast.LENGTH_SHORT).show() }
    } catch (_: Exception) {}
    followBusy.value = false
}
