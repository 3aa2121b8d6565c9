/*
 * Five radar scores, read and replaced by string key. An unknown key reads as 0, and setting it
 * returns the radar unchanged.
 */
package com.brirerex.app.data.model

import kotlin.ranges.coerceIn

/** 雷达 5 维 0..100：键为 switch/dom/sub/maso/sado，缺省 0 */
data class V1Radar(
    val sado: Int = 0, val dom: Int = 0, val switch: Int = 0, val maso: Int = 0, val sub: Int = 0,
) {
    operator fun get(key: String): Int = when (key) {
        "switch" -> switch; "dom" -> dom; "sub" -> sub; "maso" -> maso; "sado" -> sado; else -> 0
    }
    fun set(key: String, v: Int): V1Radar {
        // Input is clamped before copying, so 130 becomes 100 and -5 becomes 0.
        val c = v.coerceIn(0, 100)
        return when (key) {
            "switch" -> copy(switch = c); "dom" -> copy(dom = c); "sub" -> copy(sub = c)
            "maso" -> copy(maso = c); "sado" -> copy(sado = c); else -> this
        }
    }
    /** 是否已有结果（任一维 > 0 判定） */
    fun filled(): Boolean = listOf(sado, dom, switch, maso, sub).any { it > 0 }
}
