/*
 * Pairs a key string with a label string, both empty by default.
 */
package com.brirerex.app.data.model

data class V1Level(
    val key: String = "",
    val label: String = "",
)
