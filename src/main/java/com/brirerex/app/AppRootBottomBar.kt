/*
 * Shows the bottom bar only while the keyboard is hidden. The bar gets a callback that, for a
 * chosen key k, clears every overlay and detail state passed in and then sets tab to k. Flags are
 * set to false, and ids and payPlan are set to null. The caller owns all of this state as
 * MutableState holders, so these writes change the caller's screen. msgBadge is read and passed
 * through unchanged.
 */
package com.brirerex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun AppRootBottomBar(
    imeVisible: Boolean,
    tab: MutableState<String>,
    showFavorites: MutableState<Boolean>,
    showUser: MutableState<Int?>,
    detailId: MutableState<Int?>,
    showPublish: MutableState<Boolean>,
    showArticleEditor: MutableState<Boolean>,
    chatPeerId: MutableState<Int?>,
    showAlbum: MutableState<Boolean>,
    showFollow: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    showRanking: MutableState<Boolean>,
    showVip: MutableState<Boolean>,
    showPlans: MutableState<Boolean>,
    payPlan: MutableState<String?>,
    showPaywall: MutableState<Boolean>,
    showRoom: MutableState<Boolean>,
    chatRoomId: MutableState<Int?>,
    showSearch: MutableState<Boolean>,
    showVerify: MutableState<Boolean>,
    showQuiz: MutableState<Boolean>,
    showEditProfile: MutableState<Boolean>,
    showVisits: MutableState<Boolean>,
    showInvite: MutableState<Boolean>,
    showCompanion: MutableState<Boolean>,
    showJoinFriend: MutableState<Boolean>,
    showFeedback: MutableState<Boolean>,
    showAgreement: MutableState<Boolean>,
    msgBadge: MutableState<Int>,
) {
    // When imeVisible is true nothing is composed, so the bar leaves the layout while typing.
    if (!imeVisible) {
        // The lambda is remembered once and still works later because it writes through the same
        // MutableState holders, not through copied values.
        HuiyuBottomBar(
            tab.value,
            remember {
                { k: String ->
                    showFavorites.value = false; showUser.value = null; detailId.value = null
                    showPublish.value = false; showArticleEditor.value = false; chatPeerId.value = null
                    showAlbum.value = false; showFollow.value = false
                    showSettings.value = false; showRanking.value = false; showVip.value = false
                    showPlans.value = false; payPlan.value = null; showPaywall.value = false
                    showRoom.value = false; chatRoomId.value = null; showSearch.value = false
                    showVerify.value = false; showQuiz.value = false; showEditProfile.value = false
                    showVisits.value = false; showInvite.value = false; showCompanion.value = false
                    showJoinFriend.value = false; showFeedback.value = false; showAgreement.value = false
                    // This is set last, so the new tab opens with no overlay left. For example,
                    // picking a tab while the chat with peer 7 is open first nulls chatPeerId.
                    tab.value = k
                }
            },
            msgBadge.value,
        )
    }

}
