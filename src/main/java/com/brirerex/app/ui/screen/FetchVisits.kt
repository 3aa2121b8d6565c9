/*
 * Suspends while calling the v1 visits endpoint with argument 20.
 */
package com.brirerex.app.ui.screen

internal suspend fun fetchVisits(): com.brirerex.app.data.model.V1Resp<com.brirerex.app.data.model.V1VisitsData> =
    com.brirerex.app.data.network.ApiProvider.apiV1.visits(20)
