/*
 * Builds the feedback body from the current state values and posts it through
 * apiV1.submitFeedback.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1FeedbackSubmit
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal class FeedbackSubmitRequest(
    private val type: MutableState<String>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
) {
    suspend fun submit(): V1Resp<V1FeedbackSubmit> {
        // The values are read when submit runs, not when the request is constructed. Empty
        // strings, such as a blank contact, are sent as they are.
        return ApiProvider.apiV1.submitFeedback(
            mapOf(
                "type" to type.value,
                "content" to content.value,
                "contact" to contact.value
            )
        )
    }
}
