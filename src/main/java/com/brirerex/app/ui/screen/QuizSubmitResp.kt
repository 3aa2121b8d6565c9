/*
 * Sends the nested map payload unchanged through quizSubmit on the V1 API and returns its wrapped
 * quiz result.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun quizSubmitResp(payload: Map<String, Map<Int, Int>>): V1Resp<V1QuizResult> =
    ApiProvider.apiV1.quizSubmit(payload)
