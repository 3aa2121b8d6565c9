package com.brirerex.app.data.model

/** 话题列表响应包装。 */
data class V1TopicList(val list: List<V1Topic> = emptyList())
