/*
 * Holds four integer scores named by one-letter keys. Values are read and written through string
 * keys, and every write returns a new copy.
 */
package com.brirerex.app.data.model

import kotlin.collections.listOf
import kotlin.ranges.coerceIn

/** p/c/s/m 四项数值，取值 0..100 */
data class V1Pcsm(
    val p: Int = 0,
    val c: Int = 0,
    val s: Int = 0,
    val m: Int = 0
) {
    fun get(key: String): Int = when (key) {
        "p" -> p; "c" -> c; "s" -> s; "m" -> m; else -> 0
    }

    /**
     * Clamps the value to 0..100, so set("p", 150) stores 100; an unknown key returns this
     * unchanged.
     */
    fun set(key: String, v: Int): V1Pcsm = when (key) {
        "p" -> copy(p = v.coerceIn(0, 100))
        "c" -> copy(c = v.coerceIn(0, 100))
        "s" -> copy(s = v.coerceIn(0, 100))
        "m" -> copy(m = v.coerceIn(0, 100))
        else -> this
    }

    fun filled(): Boolean = listOf(p, c, s, m).any { it > 0 }
}
