/*
 * Holds one post as Gson reads it from the server's JSON, with its text, media, voice, counters
 * and viewer flags together. Every parameter has a default, so Kotlin adds a no-argument
 * constructor and keys missing from the JSON keep these defaults.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Annotated properties read snake_case keys such as created_at, and the rest use their own names.
 * Reference titles and URLs arrive as two separate arrays, so nothing here pairs them by index.
 */
data class Post(
    val id: Int = 0,
    val type: String = "",
    val title: String = "",
    @SerializedName("is_party") val isParty: Boolean = false,
    val author: Author? = null,
    val content: String = "",
    @SerializedName("content_html") val contentHtml: String = "",
    val images: List<String> = emptyList(),
    val videos: List<String> = emptyList(),
    @SerializedName("voice_url") val voiceUrl: String = "",
    @SerializedName("voice_duration") val voiceDuration: Int = 0,
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("time_ago") val timeAgo: String = "",
    val loves: Int = 0,
    val comments: Int = 0,
    val liked: Boolean = false,
    @SerializedName("is_following_author") val isFollowingAuthor: Boolean = false,
    // 付费锁定相关
    @SerializedName("locked") val locked: Boolean = false,
    @SerializedName("paywall") val paywall: String = "",
    @SerializedName("fav_count") val favCount: Int = 0,
    // Null when the server sends no link; the detail page then builds one from the web base URL.
    @SerializedName("share_url") val shareUrl: String? = null,
    @SerializedName("story_images") val storyImages: List<String> = emptyList(),
    @SerializedName("proof_draw") val proofDraw: Int = 0,
    @SerializedName("reference_urls") val referenceUrls: List<String> = emptyList(),
    @SerializedName("reference_titles") val referenceTitles: List<String> = emptyList(),
)
