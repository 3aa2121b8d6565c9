/*
 * Site settings, where chatHallTitle falls back to a built-in Chinese title.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1SiteConfig(
    @SerializedName("chat_hall_title") val chatHallTitle: String = "聊天大厅",
)
