package com.brirerex.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 消息守护：登录期间的前台服务，只显示常驻通知（watchNotification），让进程在后台存活，
 * AppRoot 的未读轮询因而继续提醒新消息。自身不轮询。
 */
class WatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HuiyuNotifier.ensureChannels(this)
        ServiceCompat.startForeground(
            this, HuiyuNotifier.ID_WATCH, HuiyuNotifier.watchNotification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
        return START_NOT_STICKY
    }

    companion object {
        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, WatchService::class.java))
        fun stop(ctx: Context) = ctx.stopService(Intent(ctx, WatchService::class.java))
    }
}
