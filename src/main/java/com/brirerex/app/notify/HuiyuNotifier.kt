/*
 * Creates the app's two notification channels and builds two kinds of notification: a silent
 * ongoing watch notification and per-peer message alerts. Both use a PendingIntent that reopens
 * MainActivity and adds the peer id as an extra when the id is positive. showMessage checks that
 * notifications are enabled, makes sure the channels exist, shortens the text, and posts with an
 * id taken from the peer. Each peer therefore keeps one notification, and later messages from that
 * peer replace it.
 */
package com.brirerex.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brirerex.app.MainActivity
import com.brirerex.app.R

object HuiyuNotifier {
    const val CHANNEL_MESSAGE = "huiyu_message"
    const val CHANNEL_WATCH = "huiyu_watch"
    const val ID_WATCH = 1001
    private const val ID_MESSAGE_BASE = 2000
    const val EXTRA_PEER_ID = "huiyu_peer_id"

    fun ensureChannels(ctx: Context) {
        // Channels exist only from Android O; older versions rely on the builder's priority
        // settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Each channel is created only when it is missing, so repeated calls leave an existing
        // channel unchanged.
        if (nm.getNotificationChannel(CHANNEL_MESSAGE) == null) {
            val ch = NotificationChannel(
                CHANNEL_MESSAGE, "新消息",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "收到私信、互动提醒时弹出横幅并在状态栏显示图标"
                enableLights(true)
                lightColor = 0xFFD4AF37.toInt()
                enableVibration(true)
                // Timing in milliseconds: no delay, vibrate 180, pause 120, vibrate 180.
                vibrationPattern = longArrayOf(0, 180, 120, 180)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setShowBadge(true)
            }
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CHANNEL_WATCH) == null) {
            val ch = NotificationChannel(
                CHANNEL_WATCH, "消息守护",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "在后台保持在线，用于接收新消息提醒"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun openAppIntent(ctx: Context, peerId: Int): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The peer id is added only when it is positive; 0 or less opens the app with no
            // target peer.
            if (peerId > 0) putExtra(EXTRA_PEER_ID, peerId)
        }
        // The request code keeps each peer's PendingIntent distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite another peer's extra; all non-positive ids share code 0.
        val req = if (peerId > 0) peerId else 0
        return PendingIntent.getActivity(
            ctx, req, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** 常驻通知：低干扰、不刺眼 */
    fun watchNotification(ctx: Context): Notification =
        NotificationCompat.Builder(ctx, CHANNEL_WATCH)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFD4AF37.toInt())
            .setContentTitle("灰屿 · 消息守护中")
            .setContentText("新消息会第一时间提醒你")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent(ctx, 0))
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()

    /** 顶部横幅 + 状态栏小图标（在通知抽屉可见） */
    fun showMessage(ctx: Context, peerId: Int, peerName: String, body: String, unread: Int) {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
        ensureChannels(ctx)
        val title = peerName.ifBlank { "新消息" }
        // Example: a 200-character body with line breaks becomes one line, cut to 120 characters
        // plus an ellipsis.
        val line = body.replace("\n", " ").trim().let {
            if (it.length > 120) it.take(120) + "…" else it
        }
        val b = NotificationCompat.Builder(ctx, CHANNEL_MESSAGE)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFD4AF37.toInt())
            .setContentTitle(title)
            .setContentText(line.ifBlank { "给你发来一条消息" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(line.ifBlank { "给你发来一条消息" }))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(openAppIntent(ctx, peerId))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setGroup("huiyu_messages")
        // The badge count is set only for a positive unread total.
        if (unread > 0) b.setNumber(unread)
        // Peer 7 gives id 2007, so a new message from the same peer replaces its earlier
        // notification; negative ids clamp to 2000, which never equals ID_WATCH.
        val id = ID_MESSAGE_BASE + peerId.coerceAtLeast(0)
        // Any exception from posting is caught and dropped, so notify failures never reach the
        // caller.
        runCatching {
            NotificationManagerCompat.from(ctx).notify(id, b.build())
        }
    }

    fun cancelMessages(ctx: Context) {
        // cancelAll targets all of this app's notifications, not only the message ids.
        runCatching { NotificationManagerCompat.from(ctx).cancelAll() }
    }
}
