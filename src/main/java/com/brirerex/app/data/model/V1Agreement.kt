package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 协议条款 */
data class V1Agreement(val version: String = "", val title: String = "", val text: String = "",
                       val signed: Boolean = false,
                       @SerializedName("signed_at") val signedAt: String? = null)
