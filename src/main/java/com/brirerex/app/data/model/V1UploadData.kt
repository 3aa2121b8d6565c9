package com.brirerex.app.data.model

/** 媒体上传结果：上传后的 URL。 */
data class V1UploadData(val url: String = "")
