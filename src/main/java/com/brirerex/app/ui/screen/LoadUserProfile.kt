/*
 * Loads a user's home page with the session token and copies the result into the caller's Compose
 * state holders; on success, nickname and avatar are filled only while still blank, so values the
 * caller already shows are kept.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.Session
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.network.ApiProvider
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** 拉取用户主页数据并写入 state。 */
internal suspend fun loadUserProfile(
    userId: Int,
    nicknameState: MutableState<String>,
    avatarState: MutableState<String>,
    followingState: MutableState<Int>,
    followersState: MutableState<Int>,
    likesState: MutableState<Int>,
    postsState: MutableState<List<Post>>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val r = ApiProvider.api.user(uid = userId, token = Session.token)
        val d = r.data
        if (r.success && d != null) {
            val p = d.profile
            // A missing profile falls back to a fixed default nickname and an empty avatar.
            if (nicknameState.value.isBlank()) nicknameState.value = p?.nickname ?: "用户"
            if (avatarState.value.isBlank()) avatarState.value = p?.avatar ?: ""
            val s = p?.stats
            // Without stats, the three counters keep whatever they held before.
            if (s != null) {
                followingState.value = s.following
                followersState.value = s.followers
                likesState.value = s.likes
            }
            // Posts are replaced wholesale, so an empty list clears earlier posts.
            postsState.value = d.posts
        }
    } catch (_: Exception) {
    } finally {
        // Runs on failure too; errors are swallowed, leaving earlier state in place. A cancelled
        // load leaves loading to the one that replaced it.
        if (currentCoroutineContext().isActive) loadingState.value = false
    }
}
