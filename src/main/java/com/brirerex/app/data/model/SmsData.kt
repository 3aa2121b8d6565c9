/*
 * Wraps a single message string that defaults to empty when not supplied.
 */
package com.brirerex.app.data.model

data class SmsData(val msg: String = "")
