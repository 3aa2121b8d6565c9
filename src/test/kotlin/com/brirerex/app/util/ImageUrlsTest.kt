/*
 * Checks that API_GSON normalises the URL strings it reads. A protocol-relative address gains
 * https, and /uploads/ or /wp-content/ paths, trimmed and in any case, gain the site's host. Other
 * URLs stay as they are, and JSON null, in a url or a msg, reads as an empty string.
 */
package com.brirerex.app.util

import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1UploadData
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test

class ImageUrlsTest {
    private val type = object : TypeToken<V1Resp<V1UploadData>>() {}.type
    private fun read(json: String): V1Resp<V1UploadData> = API_GSON.fromJson(json, type)

    @Test
    fun everyStringReadIsNormalised() {
        val cases = mapOf(
            "\"//cdn.x/1.png\"" to "https://cdn.x/1.png",
            "\"/uploads/2.png\"" to "https://www.site.example/uploads/2.png",
            "\" /WP-CONTENT/3.png \"" to "https://www.site.example/WP-CONTENT/3.png",
            "\"http://h/4.png\"" to "http://h/4.png",
            "\"/other/5.png\"" to "/other/5.png",
            "null" to "",
        )
        cases.forEach { (raw, want) -> assertEquals(want, read("""{"code":0,"data":{"url":$raw}}""").data!!.url) }
        assertEquals("", read("""{"code":0,"msg":null}""").msg)
        // Writing JSON leaves strings as given, including their spaces and /uploads/ paths.
        assertEquals("""{"text":" /uploads/x "}""", API_GSON.toJson(mapOf("text" to " /uploads/x ")))
    }
}
