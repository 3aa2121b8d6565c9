/*
 * Holds a numeric id and a status string, defaulting to zero and empty.
 */
package com.brirerex.app.data.model

data class V1FeedbackSubmit(
    val id: Long = 0,
    val status: String = "",
)
