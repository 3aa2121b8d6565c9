/*
 * Pairs an optional user message with its optional reply, plus an ai flag.
 */
package com.brirerex.app.data.model

data class V1CompanionReply(
    val user: V1CompanionMsg? = null,
    val reply: V1CompanionMsg? = null,
    val ai: Boolean = false,
)
