package com.brirerex.app.ui.screen

import com.brirerex.app.data.network.ApiProvider

// 记录付费墙点击漏斗事件，失败时忽略
internal suspend fun recordPaywallClick() { try { ApiProvider.api.funnel(event = "paywall_click", ctx = "view") } catch (e: Exception) {} }
