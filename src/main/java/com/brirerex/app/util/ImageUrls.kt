package com.brirerex.app.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** 站点根地址 */
private const val HOST = "https://www.site.example"

/** 自定义 Gson：所有 String 字段经 ImageUrlStringAdapter 解析 */
val API_GSON: Gson = GsonBuilder()
    .registerTypeAdapter(String::class.java, ImageUrlStringAdapter)
    .create()

/**
 * 把后端返回的图片地址归一化为可加载 URL：
 *  - null / 空白 → ""
 *  - "//x.png"  → "https://x.png"   （协议相对，补协议）
 *  - "/uploads/..." 或 "/avatars/..." 或 "/wp-content/..." → "https://<HOST>/..."（站内绝对路径，补域名）
 *  - 已经是 http(s):// → 原样
 *  - 其它 → 原样（不做不可靠猜测）
 */
fun absImageUrl(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    var u = raw.trim()
    when {
        u.startsWith("//") -> u = "https:$u"
        // Prefixes match case-insensitively; other relative paths come back unchanged.
        u.startsWith("/uploads/", ignoreCase = true)
            || u.startsWith("/avatars/", ignoreCase = true)
            || u.startsWith("/wp-content/", ignoreCase = true) -> {
            u = "$HOST$u"
        }
    }
    return u
}

/** 读入的每个 String 经 absImageUrl 归一化（null → ""）；写出原样。 */
object ImageUrlStringAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) { out.value(value) }
    override fun read(reader: JsonReader): String = absImageUrl(
        when (reader.peek()) {
            JsonToken.NULL -> { reader.nextNull(); null }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            else -> reader.nextString()
        }
    )
}
