/*
 * Wraps a list of V1Feedback entries, empty when none are given.
 */
package com.brirerex.app.data.model

data class V1FeedbackList(
    val list: List<V1Feedback> = emptyList(),
)
