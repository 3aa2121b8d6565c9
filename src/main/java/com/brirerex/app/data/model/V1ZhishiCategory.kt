/*
 * Holds one category as four strings, each defaulting to empty.
 */
package com.brirerex.app.data.model

data class V1ZhishiCategory(
    val key: String = "",
    val name: String = "",
    val desc: String = "",
    val color: String = ""
)
