/*
 * Checks location permission and the device's location switch, and reports the newest known device
 * position to the profile. report gives up silently at every step: it returns when there is no
 * permission or no position, and it ignores a failed request.
 */
package com.brirerex.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.brirerex.app.data.network.ApiProvider

/**
 * 定位：权限与系统定位开关检查，以及把设备最近一次定位上报到资料（latitude / longitude），供同城排序。
 *
 * 上报「静默尽力而为」：无权限、无定位或请求失败都不影响列表加载。
 */
object LocationHelper {

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isLocationEnabled(ctx: Context): Boolean {
        // A missing location service counts as disabled.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    /** 取各定位源里最新的一次已知位置，上报到 PUT attributes。 */
    suspend fun report(ctx: Context) {
        if (!hasPermission(ctx)) return
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val last: Location = try {
            // Only enabled providers are asked. Those without a fix are dropped and the one with
            // the largest time wins; with no fix at all, report returns early.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        } ?: return
        try {
            ApiProvider.apiV1.saveAttributes(mapOf("latitude" to last.latitude, "longitude" to last.longitude))
        } catch (e: Exception) {
        }
    }
}
