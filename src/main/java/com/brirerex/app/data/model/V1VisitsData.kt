/*
 * Wraps visitor records as a list, empty by default.
 */
package com.brirerex.app.data.model

data class V1VisitsData(val list: List<V1Visit> = emptyList())
