package com.brirerex.app.data.model

/** 角色标签转为英文显示名，未知标签仅首字母大写。 */
fun roleWord(tag: String): String = when (tag.lowercase()) {
    "switch" -> "Switch"
    "dom" -> "Dominant"
    "sub" -> "Submissive"
    "maso" -> "Masochist"
    "sado" -> "Sadist"
    else -> tag.replaceFirstChar { it.uppercaseChar() }
}

/** 雷达图的标签转为中文，未知标签原样返回。 */
fun radarWord(key: String): String = when (key.lowercase()) {
    "switch" -> "切换"
    "dom" -> "支配"
    "sub" -> "服从"
    "maso" -> "受虐"
    "sado" -> "施虐"
    else -> key
}
