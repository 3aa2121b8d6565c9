/*
 * Gson fills enabled by its own name and maps app_id onto appId.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1WechatConfig(
    val enabled: Boolean = false,
    @SerializedName("app_id") val appId: String = ""
)
