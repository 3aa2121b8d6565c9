package com.brirerex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.brirerex.app.data.AppBus
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.ui.screen.AlbumScreen
import com.brirerex.app.ui.screen.AttributeQuizScreen
import com.brirerex.app.ui.screen.EditProfileScreen
import com.brirerex.app.ui.screen.LoginScreen
import com.brirerex.app.ui.screen.MeScreen
import com.brirerex.app.ui.screen.VerifyScreen
import com.brirerex.app.ui.screen.SplashScreen
import com.brirerex.app.ui.theme.darkMode
import com.brirerex.app.ui.theme.pageBg
import com.brirerex.app.ui.theme.textMain

/**
 * 应用唯一的导航中枢：开屏恢复会话 → 登录 / 引导 → 底部 Tab；各 show 与 id 状态选出叠在 Tab 之上的页面，
 * 后打开的在上，返回键关闭最上层。监听 AppBus 的打开单聊、需付费、登出事件。
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val ready = remember { mutableStateOf(false) }
    val loggedIn = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("feed") }
    val showFavorites = remember { mutableStateOf(false) }
    val showUser = remember { mutableStateOf<Int?>(null) }
    val detailId = remember { mutableStateOf<Int?>(null) }
    val showPublish = remember { mutableStateOf(false) }
    val showArticleEditor = remember { mutableStateOf(false) }
    val chatPeerId = remember { mutableStateOf<Int?>(null) }
    val showAlbum = remember { mutableStateOf(false) }
    val showFollow = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showRanking = remember { mutableStateOf(false) }
    val showVip = remember { mutableStateOf(false) }
    val showPlans = remember { mutableStateOf(false) }
    val payPlan = remember { mutableStateOf<String?>(null) }
    val showPaywall = remember { mutableStateOf(false) }
    val showRoom = remember { mutableStateOf(false) }
    val chatRoomId = remember { mutableStateOf<Int?>(null) }
    val showSearch = remember { mutableStateOf(false) }
    val showVerify = remember { mutableStateOf(false) }
    val showQuiz = remember { mutableStateOf(false) }
    val showEditProfile = remember { mutableStateOf(false) }
    val showVisits = remember { mutableStateOf(false) }
    val showInvite = remember { mutableStateOf(false) }
    val showCompanion = remember { mutableStateOf(false) }
    val showJoinFriend = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showAgreement = remember { mutableStateOf(false) }
    val msgBadge = remember { mutableIntStateOf(0) }

    // 打开顺序：最后打开且仍开着的页面在最上层
    val stack = remember { mutableStateListOf<MutableState<*>>() }
    fun <T> open(state: MutableState<T>, value: T) { state.value = value; stack.remove(state); stack.add(state) }
    val top = stack.lastOrNull { it.value != null && it.value != false }
    @Suppress("UNCHECKED_CAST")
    fun close(state: MutableState<*>) {
        (state as MutableState<Any?>).value = if (state.value is Boolean) false else null
        stack.remove(state)
    }

    fun loggedOut() {
        Session.token = ""; Session.profile = null
        stack.toList().forEach { close(it) }
        loggedIn.value = false
    }

    // 开屏：读深色设置与 token，探测资料；401 由拦截器发 logoutTick
    LaunchedEffect(Unit) {
        darkMode.value = TokenStore.getDarkMode(context)
        Session.token = TokenStore.getToken(context)
        if (Session.token.isNotEmpty()) {
            runCatching { probeProfile() }.getOrNull()?.let { if (it.ok) Session.profile = it.data?.profile }
        }
        loggedIn.value = Session.token.isNotEmpty()
        ready.value = true
    }

    val logoutTick = AppBus.logoutTick
    val logoutSeen = remember { mutableIntStateOf(logoutTick) }
    LaunchedEffect(logoutTick) {
        if (logoutTick != logoutSeen.intValue) {
            logoutSeen.intValue = logoutTick
            clearTokensFirst(context)
            loggedOut()
        }
    }
    val needPayTick = AppBus.needPayTick
    val needPaySeen = remember { mutableIntStateOf(needPayTick) }
    LaunchedEffect(needPayTick) {
        if (needPayTick != needPaySeen.intValue) { needPaySeen.intValue = needPayTick; open(showPaywall, true) }
    }
    LaunchedEffect(AppBus.openChatTick, loggedIn.value) {
        if (loggedIn.value) AppBus.consumePendingPeer().takeIf { it > 0 }?.let { open(chatPeerId, it) }
    }

    MaterialTheme(colorScheme = if (darkMode.value) darkColorScheme() else lightColorScheme()) {
        Box(Modifier.fillMaxSize().background(pageBg).statusBarsPadding().navigationBarsPadding()) {
            when {
                !ready.value -> SplashScreen()
                !loggedIn.value -> LoginScreen(context, onLoggedIn = { tab.value = "feed"; loggedIn.value = true })
                else -> Column(Modifier.fillMaxSize()) {
                    BackHandler(top != null) { top?.let { close(it) } }
                    Box(Modifier.weight(1f)) {
                        when (top) {
                            showEditProfile -> EditProfileScreen(onBack = { close(showEditProfile) }, onPreview = { Session.profile?.id?.let { open(showUser, it) } })
                            showAlbum -> AlbumScreen(onBack = { close(showAlbum) })
                            showVerify -> VerifyScreen(onBack = { close(showVerify) })
                            showQuiz -> AttributeQuizScreen(onBack = { close(showQuiz) }, onDone = { close(showQuiz) })
                            else -> when (tab.value) {
                                "me" -> MeScreen(
                                    onOpenPost = { open(detailId, it) }, onLoggedOut = { loggedOut() },
                                    onEditProfile = { open(showEditProfile, true) }, onFollowing = { open(showFollow, true) },
                                    onFans = { open(showFollow, true) }, onFavorites = { open(showFavorites, true) },
                                    onHistory = { open(showVisits, true) }, onWallet = { open(showPaywall, true) },
                                    onVip = { open(showVip, true) }, onSettings = { open(showSettings, true) },
                                    onFeedback = { open(showFeedback, true) }, onAlbum = { open(showAlbum, true) },
                                    onInvite = { open(showInvite, true) }, onVerify = { open(showVerify, true) },
                                    onAgreement = { open(showAgreement, true) }, onJoinFriend = { open(showJoinFriend, true) },
                                    onQuiz = { open(showQuiz, true) }, onMessages = { tab.value = "messages" },
                                )
                                else -> Text(tab.value, color = textMain)
                            }
                        }
                    }
                    if (top == null) {
                        AppRootBottomBar(
                            WindowInsets.ime.getBottom(LocalDensity.current) > 0, tab, showFavorites, showUser, detailId,
                            showPublish, showArticleEditor, chatPeerId, showAlbum, showFollow, showSettings, showRanking,
                            showVip, showPlans, payPlan, showPaywall, showRoom, chatRoomId, showSearch, showVerify, showQuiz,
                            showEditProfile, showVisits, showInvite, showCompanion, showJoinFriend, showFeedback,
                            showAgreement, msgBadge,
                        )
                    }
                }
            }
        }
    }
}
