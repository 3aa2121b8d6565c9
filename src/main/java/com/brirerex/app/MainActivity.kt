/*
 * Hosts the Compose root and routes notification taps to a chat. onCreate and onNewIntent both
 * pass the intent to handleNotifyIntent, which asks AppBus to open that peer's chat.
 */
package com.brirerex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.brirerex.app.data.AppBus
import com.brirerex.app.notify.HuiyuNotifier
import com.brirerex.app.util.CrashGuard

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashGuard.install(this)
        // 让内容可延伸到系统栏。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        handleNotifyIntent(intent)
        setContent { AppRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent see this one.
        setIntent(intent)
        handleNotifyIntent(intent)
    }

    /** 通知点击带 huiyu_peer_id → 直达该单聊。 */
    private fun handleNotifyIntent(intent: Intent?) {
        // A null intent or a missing extra gives 0, and only positive ids open a chat.
        val peer = intent?.getIntExtra(HuiyuNotifier.EXTRA_PEER_ID, 0) ?: 0
        if (peer > 0) {
            // Removed so that handling this intent again does not reopen the chat.
            intent?.removeExtra(HuiyuNotifier.EXTRA_PEER_ID)
            AppBus.openChat(peer)
        }
    }
}
