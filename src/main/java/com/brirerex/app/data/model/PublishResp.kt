/*
 * Publish response envelope: success flag, nullable payload, nullable message text.
 */
package com.brirerex.app.data.model

data class PublishResp(
    val success: Boolean = false,
    val data: PublishData? = null,
    val msg: String? = null,
)
