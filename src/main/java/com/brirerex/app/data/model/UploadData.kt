/*
 * Uploaded item: an id, a URL and a type, where the type defaults to "image".
 */
package com.brirerex.app.data.model

data class UploadData(val id: Int = 0, val url: String = "", val type: String = "image")
