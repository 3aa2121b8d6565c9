package com.brirerex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.pm.PackageInfoCompat
import com.brirerex.app.data.model.VersionInfo
import com.brirerex.app.data.network.ApiProvider
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/** 版本检查：服务器的 version_code 大于本机版本时返回新版本信息，否则 null。 */
suspend fun checkAppVersion(context: Context): VersionInfo? {
    val info = ApiProvider.api.appVersion().data ?: return null
    val current = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    return info.takeIf { it.version_code > current }
}

/** 新版本提示：更新说明与下载链接；force 时不能关闭。 */
@Composable
fun UpdateDialog(info: VersionInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!info.force) onDismiss() },
        confirmButton = {
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.download_url))) }
                if (!info.force) onDismiss()
            }) { Text("立即更新", color = brandYellow) }
        },
        dismissButton = if (info.force) null else ({ TextButton(onClick = onDismiss) { Text("稍后再说", color = textSub) } }),
        title = { Text("发现新版本 v${info.latest_version}", color = textMain, fontWeight = FontWeight.Bold) },
        text = { Text(info.notes.ifBlank { info.download_url }, color = textMain) },
        containerColor = cardSurface,
    )
}
