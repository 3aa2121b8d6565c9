/*
 * Sends a not-recommend request whose body maps peer_id to the peer.
 */
package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.network.ApiProvider

suspend fun fetchNotRecommend(peerId: Int): V1Resp<Any> =
  ApiProvider.apiV1.notRecommend(mapOf("peer_id" to peerId))
