/*
 * Fetches the feedback list from apiV1.myFeedbacks and returns its V1Resp wrapper unchanged,
 * without handling errors.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1FeedbackList
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

internal class FeedbackListRequest {
    suspend fun load(): V1Resp<V1FeedbackList> {
        return ApiProvider.apiV1.myFeedbacks()
    }
}
