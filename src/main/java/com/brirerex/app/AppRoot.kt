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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.brirerex.app.data.AppBus
import com.brirerex.app.data.Session
import com.brirerex.app.data.SiteConfigStore
import com.brirerex.app.data.auth.TokenStore
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brirerex.app.data.model.VersionInfo
import com.brirerex.app.notify.HuiyuNotifier
import com.brirerex.app.notify.WatchService
import com.brirerex.app.ui.screen.AgreementScreen
import com.brirerex.app.ui.screen.AiCompanionScreen
import com.brirerex.app.ui.screen.AlbumScreen
import com.brirerex.app.ui.screen.ArticleEditorScreen
import com.brirerex.app.ui.screen.AttributeQuizScreen
import com.brirerex.app.ui.screen.ChatScreen
import com.brirerex.app.ui.screen.DiscoverScreen
import com.brirerex.app.ui.screen.EditProfileScreen
import com.brirerex.app.ui.screen.FavoritesScreen
import com.brirerex.app.ui.screen.FeedScreen
import com.brirerex.app.ui.screen.FeedbackScreen
import com.brirerex.app.ui.screen.FollowScreen
import com.brirerex.app.ui.screen.InviteScreen
import com.brirerex.app.ui.screen.JoinFriendScreen
import com.brirerex.app.ui.screen.LoginScreen
import com.brirerex.app.ui.screen.MatchScreen
import com.brirerex.app.ui.screen.MeScreen
import com.brirerex.app.ui.screen.MessagesScreen
import com.brirerex.app.ui.screen.PaywallScreen
import com.brirerex.app.ui.screen.PostDetailScreen
import com.brirerex.app.ui.screen.PublicChatScreen
import com.brirerex.app.ui.screen.PublishScreen
import com.brirerex.app.ui.screen.RankingScreen
import com.brirerex.app.ui.screen.RegisterScreen
import com.brirerex.app.ui.screen.RoomChatScreen
import com.brirerex.app.ui.screen.SearchScreen
import com.brirerex.app.ui.screen.SettingsScreen
import com.brirerex.app.ui.screen.UserProfileScreen
import com.brirerex.app.ui.screen.VerifyScreen
import com.brirerex.app.ui.screen.VipPayScreen
import com.brirerex.app.ui.screen.VipPlansScreen
import com.brirerex.app.ui.screen.VipScreen
import com.brirerex.app.ui.screen.VisitsScreen
import kotlinx.coroutines.delay
import com.brirerex.app.ui.screen.SplashScreen
import com.brirerex.app.ui.screen.ZhishiScreen
import com.brirerex.app.util.CrashGuard
import com.brirerex.app.util.DeviceReporter
import kotlinx.coroutines.launch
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
    val showMatch = remember { mutableStateOf(false) }
    val msgBadge = remember { mutableIntStateOf(0) }
    // 注册 / 引导所在步骤（null = 不在注册引导中）；新版本提示
    val onboardStep = remember { mutableStateOf<Int?>(null) }
    val update = remember { mutableStateOf<VersionInfo?>(null) }
    val appScope = rememberCoroutineScope()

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
        WatchService.stop(context)
        stack.toList().forEach { close(it) }
        loggedIn.value = false
    }

    // 引导闸门：needs_onboarding 的用户从其所在步骤继续注册引导
    suspend fun needsOnboarding(): Boolean {
        val state = runCatching { fetchOnboardingState() }.getOrNull()?.takeIf { it.ok }?.data
        if (state?.needsOnboarding == true) onboardStep.value = state.step.coerceIn(1, 3)
        return state?.needsOnboarding == true
    }
    fun enterTabs(openVip: Boolean) {
        onboardStep.value = null; tab.value = "feed"; loggedIn.value = true
        if (openVip) open(showVip, true)
    }

    // 开屏：读深色设置与 token，探测资料与引导状态；401 由拦截器发 logoutTick。后台：崩溃日志、设备上报、站点配置、版本检查
    LaunchedEffect(Unit) {
        darkMode.value = TokenStore.getDarkMode(context)
        Session.token = TokenStore.getToken(context)
        DeviceReporter.report(context)
        launch { SiteConfigStore.refresh() }
        launch { runCatching { runCheckUpdate { update.value = checkAppVersion(context) } } }
        if (Session.token.isNotEmpty()) {
            launch { CrashGuard.flush(context) }
            runCatching { probeProfile() }.getOrNull()?.let { if (it.ok) Session.profile = it.data?.profile }
        }
        // A 401 meanwhile logs out and clears Session.token, so the token is read after the onboarding check.
        val onboarding = Session.token.isNotEmpty() && needsOnboarding()
        loggedIn.value = Session.token.isNotEmpty() && !onboarding
        ready.value = true
    }

    val logoutTick = AppBus.logoutTick
    val logoutSeen = remember { mutableIntStateOf(logoutTick) }
    LaunchedEffect(logoutTick) {
        if (logoutTick != logoutSeen.intValue) {
            logoutSeen.intValue = logoutTick
            clearTokens(context)
            loggedOut()
        }
    }
    val needPayTick = AppBus.needPayTick
    val needPaySeen = remember { mutableIntStateOf(needPayTick) }
    LaunchedEffect(needPayTick) {
        if (needPayTick != needPaySeen.intValue) { needPaySeen.intValue = needPayTick; open(showPaywall, true) }
    }
    // 未读轮询：底栏角标；不在前台时未读变多则弹新消息通知（Android 13+ 先申请通知权限）
    val lifecycleOwner = LocalLifecycleOwner.current
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(loggedIn.value) {
        if (!loggedIn.value) return@LaunchedEffect
        HuiyuNotifier.ensureChannels(context)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        WatchService.start(context)
        while (true) {
            pollUnread(context, msgBadge, !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            delay(UNREAD_POLL_MS)
        }
    }
    LaunchedEffect(AppBus.openChatTick, loggedIn.value) {
        if (loggedIn.value) AppBus.consumePendingPeer().takeIf { it > 0 }?.let { open(chatPeerId, it) }
    }

    MaterialTheme(colorScheme = if (darkMode.value) darkColorScheme() else lightColorScheme()) {
        Box(Modifier.fillMaxSize().background(pageBg).statusBarsPadding().navigationBarsPadding()) {
            when {
                !ready.value -> SplashScreen()
                onboardStep.value != null -> RegisterScreen(
                    onboardStep.value ?: 0, onBack = { onboardStep.value = null }, onDone = { enterTabs(it) },
                )
                !loggedIn.value -> LoginScreen(
                    context,
                    onLoggedIn = { appScope.launch { if (!needsOnboarding()) enterTabs(false) } },
                    onRegister = { onboardStep.value = 0 },
                )
                else -> Column(Modifier.fillMaxSize()) {
                    BackHandler(top != null) { top?.let { close(it) } }
                    Box(Modifier.weight(1f)) {
                        when (top) {
                            detailId -> PostDetailScreen(
                                detailId.value ?: 0, onBack = { close(detailId) },
                                onOpenUser = { open(showUser, it) }, onOpenPlans = { open(showPlans, true) },
                            )
                            showPublish -> PublishScreen(onBack = { close(showPublish) }, onPublished = { close(showPublish) })
                            showFavorites -> FavoritesScreen(onBack = { close(showFavorites) }, onOpenPost = { open(detailId, it) })
                            showArticleEditor -> ArticleEditorScreen(
                                onPublished = { close(showArticleEditor) }, onCancel = { close(showArticleEditor) },
                                onUpgrade = { open(showPlans, true) },
                            )
                            showSearch -> SearchScreen(
                                onBack = { close(showSearch) }, onOpenPost = { open(detailId, it) }, onOpenUser = { open(showUser, it) },
                            )
                            showRanking -> RankingScreen(onBack = { close(showRanking) }, onOpenUser = { open(showUser, it) })
                            showSettings -> SettingsScreen(
                                onBack = { close(showSettings) },
                                onLoggedOut = { appScope.launch { clearTokens(context) }; loggedOut() },
                            )
                            showAgreement -> AgreementScreen(onBack = { close(showAgreement) })
                            showFeedback -> FeedbackScreen(onBack = { close(showFeedback) })
                            showUser -> UserProfileScreen(
                                showUser.value ?: 0, onBack = { close(showUser) },
                                onOpenPost = { open(detailId, it) }, onOpenChat = { open(chatPeerId, it) },
                            )
                            showFollow -> FollowScreen(onBack = { close(showFollow) }, onOpenUser = { open(showUser, it) })
                            showVisits -> VisitsScreen(onBack = { close(showVisits) }, onOpenUser = { open(showUser, it) })
                            showMatch -> MatchScreen(onBack = { close(showMatch) }, onOpenChat = { open(chatPeerId, it) })
                            showVip -> VipScreen(onBack = { close(showVip) }, onSelect = { open(payPlan, it) })
                            showPlans -> VipPlansScreen(onBack = { close(showPlans) }, onSelect = { open(payPlan, it) })
                            payPlan -> VipPayScreen(payPlan.value ?: "forever", onBack = { close(payPlan) }, onPaid = { close(payPlan) })
                            showPaywall -> PaywallScreen(
                                AppBus.lastNeedPayReason, onBack = { close(showPaywall) }, onOpenPlans = { open(showPlans, true) },
                            )
                            showInvite -> InviteScreen(onBack = { close(showInvite) })
                            showJoinFriend -> JoinFriendScreen(onBack = { close(showJoinFriend) }, onPublished = { close(showJoinFriend) })
                            chatPeerId -> ChatScreen(chatPeerId.value ?: 0, onBack = { close(chatPeerId) })
                            chatRoomId -> RoomChatScreen(chatRoomId.value ?: 0, onBack = { close(chatRoomId) })
                            showRoom -> PublicChatScreen(onBack = { close(showRoom) }, onOpenRoom = { id, _ -> open(chatRoomId, id) })
                            showCompanion -> AiCompanionScreen(onBack = { close(showCompanion) })
                            showEditProfile -> EditProfileScreen(onBack = { close(showEditProfile) }, onPreview = { Session.profile?.id?.let { open(showUser, it) } })
                            showAlbum -> AlbumScreen(onBack = { close(showAlbum) })
                            showVerify -> VerifyScreen(onBack = { close(showVerify) })
                            showQuiz -> AttributeQuizScreen(onBack = { close(showQuiz) }, onDone = { close(showQuiz) })
                            else -> when (tab.value) {
                                "feed" -> FeedScreen(
                                    onOpenPost = { open(detailId, it) }, onNavigate = { open(showRanking, true) },
                                    onOpenSearch = { open(showSearch, true) }, onPublish = { open(showPublish, true) },
                                )
                                "zhishi" -> ZhishiScreen(
                                    onOpenPost = { open(detailId, it) }, onOpenSearch = { open(showSearch, true) },
                                    onWriteArticle = { open(showArticleEditor, true) },
                                )
                                "discover" -> DiscoverScreen(
                                    onOpenUser = { open(showUser, it) }, onBack = { tab.value = "feed" },
                                    onOpenChat = { open(chatPeerId, it) }, onOpenInvite = { open(showInvite, true) },
                                    onOpenMatch = { open(showMatch, true) },
                                )
                                "messages" -> MessagesScreen(
                                    onOpenChat = { open(chatPeerId, it) }, onOpenPost = { open(detailId, it) },
                                    onOpenRooms = { open(showRoom, true) }, onOpenCompanion = { open(showCompanion, true) },
                                )
                                "me" -> MeScreen(
                                    onOpenPost = { open(detailId, it) }, onLoggedOut = { appScope.launch { clearTokens(context) }; loggedOut() },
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
        update.value?.let { UpdateDialog(it, onDismiss = { update.value = null }) }
    }
}
