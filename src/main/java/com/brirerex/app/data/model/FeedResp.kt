/*
 * Wraps a feed reply: success flag, optional FeedData, message, code.
 */
package com.brirerex.app.data.model

data class FeedResp(val success: Boolean = false, val data: FeedData? = null, val msg: String? = null, val code: String? = null)
