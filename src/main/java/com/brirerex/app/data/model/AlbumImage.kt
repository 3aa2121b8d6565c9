/*
 * Describes one album image. Gson fills postId from the JSON key post_id, and because every
 * parameter has a default, Kotlin gives the class a no-argument constructor.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class AlbumImage(
    val id: Int = 0,
    val url: String = "",
    val thumb: String = "",
    val date: String = "",
    @SerializedName("post_id") val postId: Int = 0,
    val title: String = "",
    val private: Boolean = false,
    val member: Boolean = false
)
