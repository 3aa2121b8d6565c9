/*
 * Wraps a list of categories and defaults to an empty list.
 */
package com.brirerex.app.data.model

data class V1ZhishiCategories(val list: List<V1ZhishiCategory> = emptyList())
