/*
 * Groups a list of string options under one label, both empty by default.
 */
package com.brirerex.app.data.model

data class V1InterestGroup(
    val label: String = "",
    val options: List<String> = emptyList(),
)
