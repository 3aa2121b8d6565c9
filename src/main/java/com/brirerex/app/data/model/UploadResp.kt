/*
 * Upload response: a success flag, optional UploadData, optional message and integer code, all
 * defaulted.
 */
package com.brirerex.app.data.model

data class UploadResp(val success: Boolean = false, val data: UploadData? = null, val msg: String? = null, val code: Int = 0)
