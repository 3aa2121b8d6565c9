/*
 * Sends device brand, model, OS release with SDK level, app version name and a fixed "apk" channel
 * to reportDevice. report returns at once and launches a new background coroutine on each call.
 * Exceptions from the version lookup or the request are swallowed.
 */
package com.brirerex.app.util

import android.content.Context
import android.os.Build
import com.brirerex.app.data.network.ApiProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 设备信息上报：BRAND / MODEL / OS / App 版本号
 *
 * 设计为「静默尽力而为」：上报失败不影响 UI 正常运行。
 */
object DeviceReporter {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 在后台 IO 线程上报，不阻塞 UI。
     */
    fun report(context: Context) {
        scope.launch {
            val versionName = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" }

            try {
                ApiProvider.api.reportDevice(
                    brand      = Build.BRAND ?: "",
                    model      = Build.MODEL ?: "",
                    os         = (Build.VERSION.RELEASE ?: "") + " (${Build.VERSION.SDK_INT})",
                    appVer     = versionName,
                    channel    = "apk",
                )
            } catch (_: Exception) {
            }
        }
    }
}
