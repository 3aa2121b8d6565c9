/*
 * Describes a certification request with its status, images and note; createdAt stays null unless
 * created_at is given.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1CertRequest(
    val id: Int = 0,
    val status: String = "",
    val images: List<String> = emptyList(),
    val note: String = "",
    @SerializedName("created_at") val createdAt: Long? = null,
)
