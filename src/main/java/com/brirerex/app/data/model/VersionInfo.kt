/*
 * Fields use the snake_case key names directly instead of @SerializedName annotations.
 */
package com.brirerex.app.data.model

data class VersionInfo(
    val latest_version: String = "",
    val version_code: Int = 0,
    val download_url: String = "",
    val force: Boolean = false,
    val notes: String = ""
)
