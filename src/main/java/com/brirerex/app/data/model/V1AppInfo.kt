package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 应用元信息 */
data class V1AppInfo(val name: String = "斯慕圈", @SerializedName("min_version") val minVersion: String = "",
                     val region: String = "CN")
