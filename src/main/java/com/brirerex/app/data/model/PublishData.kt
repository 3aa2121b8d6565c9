/*
 * Holds the id and message returned for a publish result.
 */
package com.brirerex.app.data.model

data class PublishData(
    val id: Int = 0,
    val msg: String = "",
)
