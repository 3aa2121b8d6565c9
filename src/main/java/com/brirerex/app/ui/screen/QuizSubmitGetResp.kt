/*
 * Passes the query string unchanged to the V1 API's quizSubmitGet and returns its wrapped result.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun quizSubmitGetResp(qs: String): V1Resp<V1QuizResult> =
    ApiProvider.apiV1.quizSubmitGet(qs)
