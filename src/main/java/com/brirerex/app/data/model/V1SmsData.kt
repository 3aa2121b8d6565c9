package com.brirerex.app.data.model

/** 短信发送回执。 */
data class V1SmsData(val msg: String = "")
