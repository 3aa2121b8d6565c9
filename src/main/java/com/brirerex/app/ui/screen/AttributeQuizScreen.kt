package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1QuizPaper
import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

/**
 * Suspend wrappers over ApiProvider.apiV1; call them only from a coroutine.
 */
private suspend fun fetchQuizResult(): V1Resp<V1QuizResult> = ApiProvider.apiV1.quizResult()

private suspend fun fetchQuizPaper(): V1Resp<V1QuizPaper> = ApiProvider.apiV1.quizPaper()
