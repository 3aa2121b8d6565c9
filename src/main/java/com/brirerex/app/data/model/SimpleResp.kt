/*
 * Response with no payload, only a success flag (default false), optional message and integer
 * code.
 */
package com.brirerex.app.data.model

data class SimpleResp(val success: Boolean = false, val msg: String? = null, val code: Int = 0)
