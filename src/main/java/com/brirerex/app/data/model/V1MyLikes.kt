/*
 * Holds a list of integer ids, empty when none are given.
 */
package com.brirerex.app.data.model

data class V1MyLikes(val ids: List<Int> = emptyList())
