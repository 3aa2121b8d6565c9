/*
 * SMS response: a success flag, an optional SmsData payload and a message, with no code field.
 */
package com.brirerex.app.data.model

data class SmsResp(val success: Boolean = false, val data: SmsData? = null, val msg: String? = null)
