/*
 * Holds a rank, score and level; every field defaults to zero or an empty string.
 */
package com.brirerex.app.data.model

data class MyRank(val rank: Int = 0, val score: Int = 0, val level: String = "")
