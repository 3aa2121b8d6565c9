/*
 * Models one feedback entry read by Gson, pairing its type and status codes with their label
 * fields; createdAt stays null when the key is absent.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1Feedback(
    val id: Long = 0,
    val type: String = "",
    @SerializedName("type_label") val typeLabel: String = "",
    val content: String = "",
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("admin_note") val adminNote: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)
