/*
 * Search response: a success flag (default false), optional SearchData, optional message and an
 * integer code.
 */
package com.brirerex.app.data.model

data class SearchResp(val success: Boolean = false, val data: SearchData? = null, val msg: String? = null, val code: Int = 0)
